/*
 * The four states an instance lease status can take.
 */
package com.quavera.license

enum class LicenseInstanceLeaseState {
    CURRENT,
    OFFLINE_GRACE,
    BLOCKED,
    NOT_APPLICABLE
}
