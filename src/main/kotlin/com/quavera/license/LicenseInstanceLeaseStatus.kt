/*
 * Models the result of an instance lease check as a state, plus an optional grace deadline and an
 * optional problem. Callers read the derived flags, and the factory functions build one status for
 * each state.
 */
package com.quavera.license

import java.time.Instant

data class LicenseInstanceLeaseStatus(
    val state: LicenseInstanceLeaseState,
    val offlineGraceUntil: Instant? = null,
    val problem: LicenseInstanceLeaseProblem? = null,
) {
    /**
     * Offline grace still counts as allowed, so a status can be allowed and warning at the same
     * time. NOT_APPLICABLE is neither allowed nor blocked.
     */
    val allowed: Boolean
        get() = state == LicenseInstanceLeaseState.CURRENT || state == LicenseInstanceLeaseState.OFFLINE_GRACE

    val warning: Boolean
        get() = state == LicenseInstanceLeaseState.OFFLINE_GRACE

    val blocked: Boolean
        get() = state == LicenseInstanceLeaseState.BLOCKED

    companion object {
        fun current(): LicenseInstanceLeaseStatus =
            LicenseInstanceLeaseStatus(LicenseInstanceLeaseState.CURRENT)

        fun offlineGrace(
            until: Instant?,
            problem: LicenseInstanceLeaseProblem? = null,
        ): LicenseInstanceLeaseStatus =
            LicenseInstanceLeaseStatus(
                state = LicenseInstanceLeaseState.OFFLINE_GRACE,
                offlineGraceUntil = until,
                problem = problem,
            )

        /**
         * blocked and notApplicable both leave offlineGraceUntil null.
         */
        fun blocked(problem: LicenseInstanceLeaseProblem? = null): LicenseInstanceLeaseStatus =
            LicenseInstanceLeaseStatus(
                state = LicenseInstanceLeaseState.BLOCKED,
                problem = problem,
            )

        fun notApplicable(): LicenseInstanceLeaseStatus =
            LicenseInstanceLeaseStatus(LicenseInstanceLeaseState.NOT_APPLICABLE)
    }
}
