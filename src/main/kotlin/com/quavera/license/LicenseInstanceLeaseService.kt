/*
 * Keeps a lease with the licensing service for this running server process and decides whether the
 * server may operate. A claim runs once after startup, then renewals repeat on a fixed delay. Both
 * go through requestLease, which sends the verified license's activation id, server id,
 * fingerprint and a per-process instance id. Success caches the returned expiry in memory and
 * records success in the repository. Failures record the error, and non-temporary ones also drop
 * the cached lease and clear grace. status combines the cached lease, the last reported problem
 * and the stored lease state to choose not applicable, current, offline grace or blocked.
 */
package com.quavera.license

import com.quavera.activity.ActivityLogService
import com.quavera.common.ServerIdentityService

import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.UUID

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.ApplicationArguments
import org.springframework.boot.ApplicationRunner
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Service

@Service
class LicenseInstanceLeaseService @Autowired constructor(
    private val licenseService: LicenseService,
    private val licensingClient: LicensingClient,
    private val serverFingerprintService: ServerFingerprintService,
    private val serverIdentityService: ServerIdentityService,
    private val licenseRepository: LicenseRepository,
    private val activityLog: ActivityLogService,
) : LicenseInstanceLeaseAccess, ApplicationRunner {
    /**
     * Every "now" reading goes through this clock; only the internal constructor replaces it.
     */
    private var clock: Clock = Clock.systemUTC()

    /**
     * Fresh for each process: "run_" plus the UUID's 32 hex digits without dashes, so two
     * processes sharing one activation send different instance ids.
     */
    private val instanceId = "run_" + UUID.randomUUID().toString().replace("-", "")

    /**
     * Volatile because the scheduler thread writes these fields while other threads read them
     * through status.
     */
    @Volatile
    private var lease: ActiveInstanceLease? = null

    @Volatile
    private var lastReportedProblem: LeaseProblem? = null

    internal constructor(
        licenseService: LicenseService,
        licensingClient: LicensingClient,
        serverFingerprintService: ServerFingerprintService,
        serverIdentityService: ServerIdentityService,
        licenseRepository: LicenseRepository,
        activityLog: ActivityLogService,
        clock: Clock,
    ) : this(
        licenseService,
        licensingClient,
        serverFingerprintService,
        serverIdentityService,
        licenseRepository,
        activityLog,
    ) {
        this.clock = clock
    }

    /**
     * Claims once at startup; the first scheduled renewal waits a full interval after this.
     */
    override fun run(args: ApplicationArguments) {
        claimLease()
    }

    /**
     * With fixedDelay, each renewal starts five minutes after the previous one finishes, so slow
     * calls never overlap.
     */
    @Scheduled(fixedDelay = LEASE_REFRESH_INTERVAL_MS, initialDelay = LEASE_REFRESH_INTERVAL_MS)
    fun renewScheduled() {
        requestLease("renew", licensingClient::renewInstanceLease)
    }

    override fun claimLease() {
        requestLease("claim", licensingClient::claimInstanceLease)
    }

    private fun requestLease(
        operation: String,
        request: (LicensingInstanceLeaseRequest) -> LicensingInstanceLeaseResponse,
    ) {
        // Without a verified, usable license that has an activation id, the cached lease is
        // dropped and no request, record or log entry is made.
        val license = (licenseService.storedLicenseState() as? StoredLicenseState.Verified)?.license
        if (license == null || !license.usableAt(Instant.now(clock)) || license.activationId == null) {
            lease = null
            return
        }

        try {
            val response =
                request(
                    LicensingInstanceLeaseRequest(
                        activationId = license.activationId,
                        serverId = serverIdentityService.currentServerId(),
                        serverFingerprint = serverFingerprintService.currentFingerprint(),
                        instanceId = instanceId,
                    ),
                )
            // The service's expiry is cached so status can treat the lease as current until then.
            lease = ActiveInstanceLease(license.activationId, response.instanceLeaseExpiresAt)
            licenseRepository.recordInstanceLeaseSuccess(license.activationId, Instant.now(clock))
            // The restoration is logged only if a problem was reported earlier.
            if (lastReportedProblem != null) {
                activityLog.info(logger, null, "license.lease.restored")
                lastReportedProblem = null
            }
        } catch (ex: LicensingClientException) {
            val problem = LeaseProblem(ex.code, ex.temporary)
            licenseRepository.recordInstanceLeaseFailure(license.activationId, ex.message)
            // Temporary failures keep the cached lease and stored grace, so the server keeps
            // running until the lease expires or grace ends.
            if (!ex.temporary) {
                lease = null
                licenseRepository.clearInstanceLeaseGrace()
            }
            // Only report a problem once until it changes or the lease is restored
            if (lastReportedProblem != problem) {
                if (ex.temporary) {
                    // This status still sees the previous problem, since lastReportedProblem is
                    // updated only afterwards; allowed means grace still covers the outage.
                    if (status().allowed) {
                        activityLog.warn(logger, null, "license.lease.unavailable")
                    } else {
                        activityLog.error(logger, null, "license.lease.blocked", throwable = ex)
                    }
                } else {
                    activityLog.error(logger, null, "license.lease.rejected", throwable = ex)
                }
                lastReportedProblem = problem
            }
        }
    }

    override fun leaseAllowed(): Boolean =
        status().allowed

    /**
     * Decision order: no applicable license, then a live cached lease, then time since last
     * success, else blocked. Example: last success on day 0 and the lease has expired; on day 10,
     * day 15 is after now, so grace runs until day 15; on day 16 the result is blocked.
     */
    override fun status(): LicenseInstanceLeaseStatus {
        val license = (licenseService.storedLicenseState() as? StoredLicenseState.Verified)?.license
        val now = Instant.now(clock)
        if (license == null || !license.usableAt(now) || license.activationId == null) {
            return LicenseInstanceLeaseStatus.notApplicable()
        }
        val durableState = licenseRepository.instanceLeaseState(license.activationId)
        // The in-memory problem comes first; after a restart only the stored error text is left to
        // classify.
        val problem = lastReportedProblem?.toStatusProblem() ?: durableState?.lastError?.toStatusProblem()

        val cachedLease = lease
        if (cachedLease != null &&
            license.activationId == cachedLease.activationId &&
            cachedLease.expiresAt.isAfter(now)
        ) {
            // A stored error turns even a still-valid lease into offline grace; until is null when
            // no success was ever recorded.
            return if (durableState?.lastError == null) {
                LicenseInstanceLeaseStatus.current()
            } else {
                LicenseInstanceLeaseStatus.offlineGrace(
                    until = durableState.lastSuccessAt?.plus(OFFLINE_GRACE_DURATION),
                    problem = problem,
                )
            }
        }

        val lastSuccess = durableState?.lastSuccessAt
        if (lastSuccess != null && lastSuccess.plus(OFFLINE_GRACE_DURATION).isAfter(now)) {
            return LicenseInstanceLeaseStatus.offlineGrace(
                until = lastSuccess.plus(OFFLINE_GRACE_DURATION),
                problem = problem,
            )
        }
        return LicenseInstanceLeaseStatus.blocked(problem = problem)
    }

    /**
     * The replacement code is checked before temporary, so a temporary replacement still counts as
     * INSTANCE_REPLACED.
     */
    private fun LeaseProblem.toStatusProblem(): LicenseInstanceLeaseProblem =
        when {
            code == "ACTIVATION_INSTANCE_REPLACED" -> LicenseInstanceLeaseProblem.INSTANCE_REPLACED
            temporary -> LicenseInstanceLeaseProblem.LICENSING_UNAVAILABLE
            else -> LicenseInstanceLeaseProblem.REJECTED
        }

    /**
     * Stored errors keep only message text, so replacement is recognized by a case-insensitive
     * phrase match; any other text counts as REJECTED.
     */
    private fun String.toStatusProblem(): LicenseInstanceLeaseProblem =
        if (contains("another server instance", ignoreCase = true)) {
            LicenseInstanceLeaseProblem.INSTANCE_REPLACED
        } else {
            LicenseInstanceLeaseProblem.REJECTED
        }

    private data class ActiveInstanceLease(
        val activationId: String,
        val expiresAt: Instant,
    )

    private data class LeaseProblem(
        val code: String,
        val temporary: Boolean,
    )

    private companion object {
        /**
         * 5 × 60 × 1000 = 300000 ms, five minutes.
         */
        const val LEASE_REFRESH_INTERVAL_MS = 5L * 60 * 1_000
        /**
         * Grace runs fifteen days from the last recorded successful lease.
         */
        val OFFLINE_GRACE_DURATION: Duration = Duration.ofDays(15)
        val logger: Logger = LoggerFactory.getLogger(LicenseInstanceLeaseService::class.java)
    }
}
