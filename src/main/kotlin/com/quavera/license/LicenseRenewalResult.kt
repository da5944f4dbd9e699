/*
 * Carries one renewal outcome: a status plus a message that defaults to null.
 */
package com.quavera.license

data class LicenseRenewalResult(
    val status: LicenseRenewalStatus,
    val message: String? = null,
)
