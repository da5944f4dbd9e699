/*
 * Renewal request data: required activation, server id and fingerprint; revision, key ids and
 * version are optional.
 */
package com.quavera.license

data class LicensingRenewalRequest(
    val activationId: String,
    val serverId: String,
    val serverFingerprint: String,
    val currentRevision: Int? = null,
    val trustedLicenseKeyIds: List<String> = emptyList(),
    val serverVersion: String? = null,
)
