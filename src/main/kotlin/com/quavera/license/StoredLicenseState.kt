/*
 * Result of a stored-license lookup: missing, verified with a license, or invalid with a message.
 */
package com.quavera.license

sealed interface StoredLicenseState {
    data object Missing : StoredLicenseState
    data class Verified(val license: StoredLicense) : StoredLicenseState
    data class Invalid(val message: String) : StoredLicenseState
}
