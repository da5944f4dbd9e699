/*
 * Lists five renewal outcomes; LicenseRenewalResult holds one of these as its status.
 */
package com.quavera.license

enum class LicenseRenewalStatus {
    NO_LICENSE,
    NOT_RENEWABLE,
    NOT_DUE,
    RENEWED,
    FAILED,
}
