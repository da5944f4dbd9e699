/*
 * Holds a server's id, fingerprint, trusted key ids and optional version for activation.
 */
package com.quavera.license

data class LicensingActivationRequest(
    val licenseKey: String,
    val serverId: String,
    val serverFingerprint: String,
    val trustedLicenseKeyIds: List<String> = emptyList(),
    val serverVersion: String? = null,
)
