/*
 * Manages this server's stored license: it activates the license with a key through the licensing
 * client, renews it once its refresh time has passed, and reports its status. Every read goes
 * through storedLicenseState, which checks the stored signed token again against the current
 * server fingerprint and server id. So getLicenseStatus and renewIfDue act only on a license that
 * verifies at call time. Activation and a successful renewal both verify the issued token and its
 * server id before the repository saves it. Renewal stamps an attempt time before contacting the
 * server, then records an error, disables the license for a terminal server decision, or saves the
 * new token.
 */
package com.quavera.license

import com.quavera.common.ServerIdentityService
import com.quavera.config.LicensingProperties
import com.quavera.pairing.ClientType
import java.time.Clock
import java.time.Instant
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class LicenseService @Autowired constructor(
    private val licenseRepository: LicenseRepository,
    private val licensingProperties: LicensingProperties,
    private val licensingClient: LicensingClient,
    private val serverFingerprintService: ServerFingerprintService,
    private val serverIdentityService: ServerIdentityService,
    private val tokenVerifier: LicenseTokenVerifier,
) {
    /**
     * All time checks in this class read the current instant through this UTC system clock.
     */
    private val clock: Clock = Clock.systemUTC()

    /**
     * Secondary constructor that builds the repository and the server identity service from a
     * JdbcTemplate instead of taking them as dependencies.
     */
    constructor(
        jdbcTemplate: JdbcTemplate,
        licensingProperties: LicensingProperties,
        licensingClient: LicensingClient,
        serverFingerprintService: ServerFingerprintService,
        tokenVerifier: LicenseTokenVerifier,
    ) : this(
        licenseRepository = LicenseRepository(jdbcTemplate),
        licensingProperties = licensingProperties,
        licensingClient = licensingClient,
        serverFingerprintService = serverFingerprintService,
        serverIdentityService = ServerIdentityService(jdbcTemplate),
        tokenVerifier = tokenVerifier,
    )

    fun getLicenseStatus(): LicenseStatus {
        // Every call verifies the stored token again, so a tampered record or a changed
        // fingerprint shows up as the invalid status rather than as a stale cached result.
        return when (val state = storedLicenseState()) {
            StoredLicenseState.Missing -> notActivatedStatus()
            is StoredLicenseState.Invalid -> invalidStatus(state.message)
            is StoredLicenseState.Verified -> {
                val license = state.license
                val now = Instant.now(clock)
                // Validity is computed for the current instant and then decides the renewal state,
                // which in turn decides which message is shown.
                val valid = license.usableAt(now)
                val renewalState = renewalState(license, valid)
                val renewalMessage = renewalMessage(license, renewalState)
                LicenseStatus(
                    activated = true,
                    valid = valid,
                    renewalState = renewalState,
                    renewalMessage = renewalMessage,
                    licenseId = license.licenseId,
                    activationId = license.activationId,
                    customerName = license.customerName,
                    serverId = license.serverId,
                    status = license.status,
                    licenseRevision = license.revision,
                    issuedAt = license.issuedAt,
                    refreshAfter = license.refreshAfter,
                    onlineValidUntil = license.onlineValidUntil,
                    offlineValidUntil = license.offlineValidUntil,
                    licenseExpiresAt = license.licenseExpiresAt,
                    lastProviderVerifiedAt = license.licenseExpiresAt,
                    lastRenewalAttemptAt = license.lastRenewalAttemptAt,
                    lastRenewalError = license.lastRenewalError,
                    clientLimits = ClientType.entries.map { clientType ->
                        LicenseClientLimit(clientType, license.clientLimits.getValue(clientType))
                    },
                )
            }
        }
    }

    @Transactional
    fun activate(licenseKey: String): LicenseStatus {
        // Surrounding whitespace is removed before the key is sent, so a pasted key with a
        // trailing newline is handled like the bare key.
        val normalizedLicenseKey = licenseKey.trim()
        val serverFingerprint = serverFingerprintService.currentFingerprint()
        val serverId = serverIdentityService.currentServerId()
        // Key ids are sorted so that the same set of trusted keys always produces the same request
        // content.
        val trustedLicenseKeyIds = tokenVerifier.trustedKeyIds().sorted()
        val issueResponse = try {
            licensingClient.activate(
                LicensingActivationRequest(
                    licenseKey = normalizedLicenseKey,
                    serverId = serverId,
                    serverFingerprint = serverFingerprint,
                    trustedLicenseKeyIds = trustedLicenseKeyIds,
                ),
            )
        } catch (ex: LicensingClientException) {
            logLicensingCommunicationFailure("activation", ex)
            // Client failures become activation errors carrying the user-facing message; nothing
            // is saved on this path.
            throw LicenseActivationException(ex.uiMessage(), ex)
        }

        val verified = try {
            // The issued token must verify against the fingerprint that was sent and must name
            // this server's id; any mismatch aborts activation before the save.
            tokenVerifier.verify(issueResponse.signedToken, serverFingerprint).also {
                it.license.requireMatchingServerId(serverId)
            }
        } catch (ex: LicenseTokenVerificationException) {
            throw LicenseActivationException(ex.message ?: "License token verification failed", ex)
        }
        licenseRepository.save(
            signedToken = verified.signedToken,
            payloadJson = verified.payloadJson,
            license = verified.license,
        )
        // The status is built by reading the saved record back and verifying it again, not from
        // the in-memory result.
        return getLicenseStatus()
    }

    /**
     * When force is true the refresh-time check is skipped, but a missing license, an invalid
     * license or a missing activation id still ends the call early.
     */
    fun renewIfDue(force: Boolean = false): LicenseRenewalResult {
        val current = when (val state = storedLicenseState()) {
            StoredLicenseState.Missing -> {
                return LicenseRenewalResult(LicenseRenewalStatus.NO_LICENSE)
            }
            is StoredLicenseState.Invalid -> {
                return LicenseRenewalResult(LicenseRenewalStatus.NOT_RENEWABLE, state.message)
            }
            is StoredLicenseState.Verified -> state.license
        }

        val activationId = current.activationId
            ?: return LicenseRenewalResult(LicenseRenewalStatus.NOT_RENEWABLE, "license has no activation id")

        val now = Instant.now(clock)
        // Renewal is due only once refreshAfter is set and not after now. With refreshAfter at
        // 10:00, a call at 09:59 returns NOT_DUE and a call at exactly 10:00 proceeds. A null
        // refreshAfter is never due unless forced.
        if (!force && (current.refreshAfter == null || current.refreshAfter.isAfter(now))) {
            return LicenseRenewalResult(LicenseRenewalStatus.NOT_DUE)
        }

        // The attempt time is stamped and the previous error cleared before the network call, so
        // an attempt is recorded even if this method stops partway through.
        recordRenewalAttempt(null)
        val serverFingerprint = serverFingerprintService.currentFingerprint()
        val serverId = serverIdentityService.currentServerId()
        val trustedLicenseKeyIds = tokenVerifier.trustedKeyIds().sorted()
        val response = try {
            licensingClient.renew(
                LicensingRenewalRequest(
                    activationId = activationId,
                    serverId = serverId,
                    serverFingerprint = serverFingerprint,
                    currentRevision = current.revision,
                    trustedLicenseKeyIds = trustedLicenseKeyIds,
                ),
            )
        } catch (ex: LicensingClientException) {
            // Terminal decisions from the licensing server disable the local license.
            return if (ex.isTerminalBusinessDecision()) {
                // Terminal codes disable the stored license; other client errors only record a
                // failure and leave the current license in place.
                recordRenewalBusinessDecision(ex)
            } else {
                logLicensingCommunicationFailure("renewal", ex)
                recordRenewalFailure(ex.uiMessage())
            }
        }
        val verified = try {
            tokenVerifier.verify(response.signedToken, serverFingerprint).also {
                it.license.requireMatchingServerId(serverId)
            }
        } catch (ex: LicenseTokenVerificationException) {
            // A renewed token that fails verification is not saved, and the previously stored
            // license stays in effect.
            return recordRenewalFailure(ex.message ?: "License token verification failed")
        }
        licenseRepository.save(verified.signedToken, verified.payloadJson, verified.license)
        // The second stamp clears any error and moves the attempt time to after the successful
        // save.
        recordRenewalAttempt(null)
        return LicenseRenewalResult(LicenseRenewalStatus.RENEWED)
    }

    private fun recordRenewalFailure(message: String): LicenseRenewalResult {
        recordRenewalAttempt(message)
        return LicenseRenewalResult(LicenseRenewalStatus.FAILED, message)
    }

    /**
     * Throws the same exception type as token verification, so callers handle a server id mismatch
     * exactly like a bad signature.
     */
    private fun StoredLicense.requireMatchingServerId(expectedServerId: String) {
        if (serverId != expectedServerId) {
            throw LicenseTokenVerificationException(
                "LICENSE_TOKEN_SERVER_ID_INVALID",
                "license token serverId does not match this server",
            )
        }
    }

    private fun recordRenewalBusinessDecision(error: LicensingClientException): LicenseRenewalResult {
        // The server's error code is mapped to a local status, and the repository disables the
        // license with that status, the current time and the server's message.
        val status = localLicenseStatus(error)
        val disabledAt = Instant.now(clock)
        licenseRepository.disable(status, disabledAt, error.message)
        return LicenseRenewalResult(LicenseRenewalStatus.FAILED, error.message)
    }

    private fun recordRenewalAttempt(error: String?) {
        val now = Instant.now(clock)
        licenseRepository.recordRenewalAttempt(now, error)
    }

    fun storedLicenseState(): StoredLicenseState {
        // A missing record means "not activated", which is reported differently from a record that
        // fails verification.
        val record = licenseRepository.findCurrentRecord() ?: return StoredLicenseState.Missing

        return try {
            val verified = tokenVerifier.verify(
                signedToken = record.signedToken,
                serverFingerprint = serverFingerprintService.currentFingerprint(),
                requireActive = false,
            )
            // The stored payload must equal the payload decoded from the signed token; otherwise
            // an edited payload column could differ from what was signed.
            if (record.payloadJson != verified.payloadJson) {
                throw LicenseTokenVerificationException(
                    "LICENSE_TOKEN_PAYLOAD_INVALID",
                    "stored license payload does not match the signed token",
                )
            }
            // When no server id is stored yet, the id adopted from the verified license is used
            // for the comparison.
            val serverId = serverIdentityService.storedServerId()
                ?: serverIdentityService.adoptVerifiedServerId(verified.license.serverId)
            verified.license.requireMatchingServerId(serverId)
            StoredLicenseState.Verified(
                verified.license.copy(
                    lastRenewalAttemptAt = record.lastRenewalAttemptAt?.let { Instant.parse(it) },
                    lastRenewalError = record.lastRenewalError,
                ),
            )
        } catch (ex: RuntimeException) {
            // Every runtime failure, including a bad timestamp string, ends up as the same fixed
            // message, so error details are not exposed in the status.
            StoredLicenseState.Invalid(INVALID_STORED_LICENSE_MESSAGE)
        }
    }

    private fun notActivatedStatus(): LicenseStatus {
        return LicenseStatus(
            activated = false,
            valid = false,
            renewalState = LicenseRenewalState.NOT_ACTIVATED,
            renewalMessage = null,
            licenseId = null,
            activationId = null,
            customerName = null,
            serverId = null,
            status = null,
            licenseRevision = null,
            issuedAt = null,
            refreshAfter = null,
            onlineValidUntil = null,
            offlineValidUntil = null,
            licenseExpiresAt = null,
            lastProviderVerifiedAt = null,
            lastRenewalAttemptAt = null,
            lastRenewalError = null,
            clientLimits = ClientType.entries.map { LicenseClientLimit(it, 0) },
        )
    }

    private fun invalidStatus(message: String): LicenseStatus {
        return LicenseStatus(
            activated = true,
            valid = false,
            renewalState = LicenseRenewalState.DISABLED,
            renewalMessage = message,
            licenseId = null,
            activationId = null,
            customerName = null,
            serverId = null,
            status = "INVALID",
            licenseRevision = null,
            issuedAt = null,
            refreshAfter = null,
            onlineValidUntil = null,
            offlineValidUntil = null,
            licenseExpiresAt = null,
            lastProviderVerifiedAt = null,
            lastRenewalAttemptAt = null,
            lastRenewalError = message,
            clientLimits = ClientType.entries.map { LicenseClientLimit(it, 0) },
        )
    }

    private fun logLicensingCommunicationFailure(operation: String, error: LicensingClientException) {
        // Only unreachable-server failures are logged here; business errors from the server are
        // returned to the caller without logging.
        if (error.code == "LICENSING_COMMUNICATION_FAILED") {
            logger.error(
                "License {} failed because the licensing server could not be reached",
                operation,
                error,
            )
        }
    }

    companion object {
        private const val INVALID_STORED_LICENSE_MESSAGE = "stored license is invalid"

        private val logger = LoggerFactory.getLogger(LicenseService::class.java)
    }
}

/**
 * Server error codes that end the local license on renewal rather than being treated as transient
 * failures.
 */
private val TERMINAL_RENEWAL_ERROR_CODES = setOf(
    "ACTIVATION_REVOKED",
    "ACTIVATION_FINGERPRINT_MISMATCH",
    "LICENSE_REVOKED",
    "LICENSE_SUSPENDED",
    "LICENSE_EXPIRED",
)

internal fun LicensingClientException.uiMessage(): String {
    // Communication failures get fixed guidance text; every other code passes the server's message
    // through unchanged.
    if (code == "LICENSING_COMMUNICATION_FAILED") {
        return "Cannot contact licensing server. Check internet connection and licensing server URL, then try again."
    }
    return message
}

internal fun LicensingClientException.isTerminalBusinessDecision(): Boolean = TERMINAL_RENEWAL_ERROR_CODES.contains(code)

/**
 * Activation-level codes such as ACTIVATION_REVOKED and ACTIVATION_FINGERPRINT_MISMATCH fall
 * through to "REVOKED".
 */
internal fun localLicenseStatus(error: LicensingClientException): String = when (error.code) {
    "LICENSE_SUSPENDED" -> "SUSPENDED"
    "LICENSE_EXPIRED" -> "EXPIRED"
    else -> "REVOKED"
}

/**
 * Cases are checked in order. A "SUSPENDED" status gives DISABLED even when valid is true. An
 * "ACTIVE", valid license with a recorded renewal error gives OFFLINE_GRACE.
 */
internal fun renewalState(license: StoredLicense, valid: Boolean): LicenseRenewalState = when {
    license.status != "ACTIVE" -> LicenseRenewalState.DISABLED
    !valid -> LicenseRenewalState.DISABLED
    license.lastRenewalError != null -> LicenseRenewalState.OFFLINE_GRACE
    else -> LicenseRenewalState.OK
}

/**
 * Only OFFLINE_GRACE and DISABLED surface the last renewal error, which may be null for a license
 * that is disabled because of its status or expiry.
 */
internal fun renewalMessage(license: StoredLicense, renewalState: LicenseRenewalState): String? = when (renewalState) {
    LicenseRenewalState.NOT_ACTIVATED -> null
    LicenseRenewalState.OK -> null
    LicenseRenewalState.OFFLINE_GRACE,
    LicenseRenewalState.DISABLED,
    -> license.lastRenewalError
}
