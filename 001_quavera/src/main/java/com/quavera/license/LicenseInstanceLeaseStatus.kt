package com.quavera.license

import java.time.Instant

/**
 * offlineGraceUntil is set only by offlineGrace and may still be null there.
 */
data class LicenseInstanceLeaseStatus(
    val state: LicenseInstanceLeaseState,
    val offlineGraceUntil: Instant? = null
) {
    /**
     * Offline grace still counts as allowed; warning marks it so callers can flag it.
     */
    val allowed: Boolean
        get() = state == LicenseInstanceLeaseState.CURRENT ||
            state == LicenseInstanceLeaseState.OFFLINE_GRACE

    val warning: Boolean
        get() = state == LicenseInstanceLeaseState.OFFLINE_GRACE

    val blocked: Boolean
        get() = state == LicenseInstanceLeaseState.BLOCKED

    companion object {
        fun current(): LicenseInstanceLeaseStatus = LicenseInstanceLeaseStatus(
            LicenseInstanceLeaseState.CURRENT
        )

        /**
         * until is null when no successful lease time is stored.
         */
        fun offlineGrace(until: Instant?): LicenseInstanceLeaseStatus = LicenseInstanceLeaseStatus(
            LicenseInstanceLeaseState.OFFLINE_GRACE,
            until
        )

        fun blocked(): LicenseInstanceLeaseStatus = LicenseInstanceLeaseStatus(
            LicenseInstanceLeaseState.BLOCKED
        )

        fun notApplicable(): LicenseInstanceLeaseStatus = LicenseInstanceLeaseStatus(
            LicenseInstanceLeaseState.NOT_APPLICABLE
        )
    }
}
