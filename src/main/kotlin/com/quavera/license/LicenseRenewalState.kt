/*
 * Lists four license renewal states, from not activated through offline grace to disabled.
 */
package com.quavera.license

enum class LicenseRenewalState {
    NOT_ACTIVATED,
    OK,
    OFFLINE_GRACE,
    DISABLED,
}
