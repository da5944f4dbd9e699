/*
 * Holds one immutable snapshot of a license's activation, validity, renewal progress, time windows
 * and client limits.
 */
package com.quavera.license

import java.time.Instant

/**
 * As a data class it gets value equality and copy from its constructor properties; only activated,
 * valid, renewalState and clientLimits are non-null.
 */
data class LicenseStatus(
    val activated: Boolean,
    val valid: Boolean,
    val renewalState: LicenseRenewalState,
    val renewalMessage: String?,
    val licenseId: String?,
    val activationId: String?,
    val customerName: String?,
    val serverId: String?,
    val status: String?,
    val licenseRevision: Int?,
    val issuedAt: Instant?,
    val refreshAfter: Instant?,
    val onlineValidUntil: Instant?,
    val offlineValidUntil: Instant?,
    val licenseExpiresAt: Instant?,
    val lastProviderVerifiedAt: Instant?,
    val lastRenewalAttemptAt: Instant?,
    val lastRenewalError: String?,
    val clientLimits: List<LicenseClientLimit>,
)
