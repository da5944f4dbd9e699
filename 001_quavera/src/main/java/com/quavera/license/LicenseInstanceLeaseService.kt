package com.quavera.license

import com.quavera.activity.ActivityLogService
import com.quavera.common.ServerIdentityService
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.UUID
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
    private val activityLog: ActivityLogService
) : LicenseInstanceLeaseAccess, ApplicationRunner {
    private var clock: Clock = Clock.systemUTC()
    /**
     * Generated once per process, so each run claims its own lease even with the same server id
     * and fingerprint.
     */
    private val instanceId = "run_" + UUID.randomUUID().toString().replace("-", "")

    @Volatile
    private var lease: ActiveInstanceLease? = null

    @Volatile
    private var lastReportedProblem: LeaseProblem? = null

    constructor(
        licenseService: LicenseService,
        licensingClient: LicensingClient,
        serverFingerprintService: ServerFingerprintService,
        serverIdentityService: ServerIdentityService,
        licenseRepository: LicenseRepository,
        activityLog: ActivityLogService,
        clock: Clock
    ) : this(
        licenseService,
        licensingClient,
        serverFingerprintService,
        serverIdentityService,
        licenseRepository,
        activityLog
    ) {
        this.clock = clock
    }

    override fun run(args: ApplicationArguments) {
        claimLease()
    }

    /**
     * First renewal five minutes after start, then five minutes after each run finishes (300_000
     * ms).
     */
    @Scheduled(
        fixedDelay = LEASE_REFRESH_INTERVAL_MS,
        initialDelay = LEASE_REFRESH_INTERVAL_MS
    )
    fun renewScheduled() {
        requestLease("renew") { licensingClient.renewInstanceLease(it) }
    }

    override fun claimLease() {
        requestLease("claim") { licensingClient.claimInstanceLease(it) }
    }

    private fun requestLease(
        operation: String,
        request: (LicensingInstanceLeaseRequest) -> LicensingInstanceLeaseResponse
    ) {
        val stored = licenseService.storedLicenseState() as? StoredLicenseState.Verified
        val license = stored?.license
        val activationId = license?.activationId
        // The == true check turns a missing license into unusable.
        val usable = license?.usableAt(Instant.now(clock)) == true
        // Without a usable activated license nothing is requested; only the in-memory lease is
        // dropped, persisted lease state is left as is.
        if (!usable || activationId == null) {
            lease = null
            return
        }
        try {
            val response = request(
                LicensingInstanceLeaseRequest(
                    activationId = activationId,
                    serverId = serverIdentityService.currentServerId(),
                    serverFingerprint = serverFingerprintService.currentFingerprint(),
                    instanceId = instanceId
                )
            )
            // Overwrites any previous lease, whatever its activation id.
            lease = ActiveInstanceLease(
                activationId = activationId,
                expiresAt = response.instanceLeaseExpiresAt
            )
            val now = Instant.now(clock)
            licenseRepository.recordInstanceLeaseSuccess(activationId, now)
            // The restore message is logged once, after a reported problem.
            if (lastReportedProblem != null) {
                activityLog.info(logger, message = "license.lease.restored")
                lastReportedProblem = null
            }
        } catch (exception: LicensingClientException) {
            // Problems compare by code and temporary flag only, so a changed message alone does
            // not log again.
            val problem = LeaseProblem(exception.code, exception.temporary)
            licenseRepository.recordInstanceLeaseFailure(
                activationId = activationId,
                error = exception.message
            )
            // A permanent rejection drops the lease and any remaining offline grace
            if (!exception.temporary) {
                lease = null
                licenseRepository.clearInstanceLeaseGrace()
            }
            // Only log when the problem differs from the one last reported
            if (!(lastReportedProblem == problem)) {
                if (exception.temporary) {
                    // Runs after the failure is recorded: a temporary failure only warns while
                    // grace remains, and is logged as blocked once it has run out.
                    if (status().allowed) {
                        activityLog.warn(logger, message = "license.lease.unavailable")
                    } else {
                        activityLog.error(logger, message = "license.lease.blocked", throwable = exception)
                    }
                } else {
                    activityLog.error(logger, message = "license.lease.rejected", throwable = exception)
                }
                lastReportedProblem = problem
            }
        }
    }

    override fun leaseAllowed(): Boolean = status().allowed

    /**
     * Checked in order: not applicable, live in-memory lease, offline grace from the last success,
     * otherwise blocked.
     */
    override fun status(): LicenseInstanceLeaseStatus {
        val stored = licenseService.storedLicenseState() as? StoredLicenseState.Verified
            ?: return LicenseInstanceLeaseStatus.notApplicable()
        val license = stored.license ?: return LicenseInstanceLeaseStatus.notApplicable()
        val now = Instant.now(clock)
        val activationId = license.activationId
        if (!license.usableAt(now) || activationId == null) return LicenseInstanceLeaseStatus.notApplicable()

        val persistedState = licenseRepository.instanceLeaseState(activationId)
        val memoryLease = lease
        if (
            memoryLease != null &&
            activationId == memoryLease.activationId &&
            memoryLease.expiresAt.isAfter(now)
        ) {
            // A live lease with a recorded error still reports grace; its end is null when no
            // success time is stored.
            return if (persistedState?.lastError == null) {
                LicenseInstanceLeaseStatus.current()
            } else {
                LicenseInstanceLeaseStatus.offlineGrace(
                    persistedState?.lastSuccessAt?.plus(OFFLINE_GRACE_DURATION)
                )
            }
        }

        val lastSuccessAt = persistedState?.lastSuccessAt
        // A last success at day 0, 12:00 gives grace until day 15, 12:00; at exactly that instant
        // isAfter is false, so blocked.
        return if (lastSuccessAt != null && lastSuccessAt.plus(OFFLINE_GRACE_DURATION).isAfter(now)) {
            LicenseInstanceLeaseStatus.offlineGrace(lastSuccessAt.plus(OFFLINE_GRACE_DURATION))
        } else {
            LicenseInstanceLeaseStatus.blocked()
        }
    }

    private data class ActiveInstanceLease(
        val activationId: String,
        val expiresAt: Instant
    )

    private data class LeaseProblem(val code: String, val temporary: Boolean)

    private companion object {
        private const val LEASE_REFRESH_INTERVAL_MS: Long = 300_000
        /**
         * Counted from the last successful claim or renewal.
         */
        private val OFFLINE_GRACE_DURATION: Duration = Duration.ofDays(15)
        private val logger = LoggerFactory.getLogger(LicenseInstanceLeaseService::class.java)
    }
}
