/*
 * Drives license renewal through LicenseService.renewIfDue: one forced check when the application
 * starts, then repeated checks on a fixed delay.
 */
package com.quavera.license

import org.springframework.boot.ApplicationArguments
import org.springframework.boot.ApplicationRunner
import org.springframework.core.Ordered
import org.springframework.core.annotation.Order
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Component

@Component
@Order(Ordered.LOWEST_PRECEDENCE)
class LicenseRenewalJob(
    private val licenseService: LicenseService
) : ApplicationRunner {
    /**
     * Lowest precedence places this after higher-ordered ApplicationRunners; only this startup
     * check passes force = true.
     */
    override fun run(args: ApplicationArguments) {
        licenseService.renewIfDue(force = true)
    }

    /**
     * fixedDelay is measured from the end of each run, so checks do not overlap: first after one
     * minute, then 15 minutes after each finishes.
     */
    @Scheduled(
        fixedDelay = RENEWAL_CHECK_INTERVAL_MS,
        initialDelay = RENEWAL_INITIAL_DELAY_MS
    )
    fun renewDueLicense() {
        licenseService.renewIfDue()
    }

    companion object {
        /**
         * 900_000 ms is 15 minutes; 60_000 ms is one minute.
         */
        private const val RENEWAL_CHECK_INTERVAL_MS: Long = 900_000
        private const val RENEWAL_INITIAL_DELAY_MS: Long = 60_000
    }
}
