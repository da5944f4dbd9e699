/*
 * Pairs a signed token and its payload JSON with its key id and parsed license.
 */
package com.quavera.license

data class VerifiedLicenseToken(
    val signedToken: String,
    val payloadJson: String,
    val keyId: String?,
    val license: StoredLicense,
)
