/*
 * Holds a stored license as flat fields: the signed token, its payload JSON, license fields kept
 * as strings, and renewal-attempt details that default to null.
 */
package com.quavera.license

data class StoredLicenseRecord(
    val signedToken: String,
    val payloadJson: String,
    val licenseId: String,
    val activationId: String?,
    val customerName: String,
    val serverId: String,
    val issuedAt: String,
    val expiresAt: String,
    val refreshAfter: String?,
    val onlineValidUntil: String?,
    val offlineValidUntil: String?,
    val licenseExpiresAt: String?,
    val revision: Int?,
    val status: String?,
    val lastRenewalAttemptAt: String? = null,
    val lastRenewalError: String? = null,
)
