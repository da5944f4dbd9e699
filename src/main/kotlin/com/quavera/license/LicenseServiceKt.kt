@file:JvmName("LicenseServiceKt")

package com.quavera.license

/**
 * These codes disable the local license; any other renewal error is kept as a retryable failure.
 */
private val TERMINAL_RENEWAL_ERROR_CODES = setOf(
    "ACTIVATION_REVOKED",
    "ACTIVATION_FINGERPRINT_MISMATCH",
    "LICENSE_REVOKED",
    "LICENSE_SUSPENDED",
    "LICENSE_EXPIRED",
)

internal fun LicensingClientException.uiMessage(): String {
    if (code == "LICENSING_COMMUNICATION_FAILED") {
        return "Cannot contact licensing server. Check internet connection and licensing server URL, then try again."
    }
    return message
}

internal fun LicensingClientException.isTerminalBusinessDecision(): Boolean = TERMINAL_RENEWAL_ERROR_CODES.contains(code)

/**
 * Any code not listed here, including both ACTIVATION_ codes, becomes REVOKED.
 */
internal fun localLicenseStatus(error: LicensingClientException): String = when (error.code) {
    "LICENSE_SUSPENDED" -> "SUSPENDED"
    "LICENSE_EXPIRED" -> "EXPIRED"
    else -> "REVOKED"
}

/**
 * The order matters: a non-ACTIVE or unusable license reports DISABLED even when a renewal error
 * is also recorded.
 */
internal fun renewalState(license: StoredLicense, valid: Boolean): LicenseRenewalState = when {
    license.status != "ACTIVE" -> LicenseRenewalState.DISABLED
    !valid -> LicenseRenewalState.DISABLED
    license.lastRenewalError != null -> LicenseRenewalState.OFFLINE_GRACE
    else -> LicenseRenewalState.OK
}

internal fun renewalMessage(license: StoredLicense, renewalState: LicenseRenewalState): String? = when (renewalState) {
    LicenseRenewalState.NOT_ACTIVATED -> null
    LicenseRenewalState.OK -> null
    LicenseRenewalState.OFFLINE_GRACE,
    LicenseRenewalState.DISABLED,
    -> license.lastRenewalError
}
