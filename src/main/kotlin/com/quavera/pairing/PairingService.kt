/*
 * Runs a device pairing flow: a client opens a short-lived request, an administrator approves or
 * rejects it with a six-digit confirmation code, and the client then claims its device credentials
 * once. Creation stores only SHA-256 hashes of the confirmation code and the client's pairing
 * secret. Approval checks the code hash, creates a paired device with a fresh secret and links it
 * to the request. Claiming checks the secret hash, marks the request claimed and returns the
 * device secret, the server id and any verified license. The request reads and transitions here
 * judge status through effectiveStatus at the current instant.
 */
package com.quavera.pairing

import com.quavera.activity.ActivityLogService
import com.quavera.common.ServerIdentityService
import com.quavera.license.LicenseService
import com.quavera.license.StoredLicense
import com.quavera.license.StoredLicenseState
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Clock
import java.time.Duration
import java.util.Base64

@Service
class PairingService(
    private val pairingRequestRepository: PairingRequestRepository,
    private val pairedDeviceRepository: PairedDeviceRepository,
    private val pairingPolicy: PairingPolicy,
    private val licenseService: LicenseService,
    private val serverIdentityService: ServerIdentityService,
    private val activity: ActivityLogService,
) {
    /**
     * Expiry checks and stored timestamps in this class read this UTC clock.
     */
    private val clock: Clock = Clock.systemUTC()

    fun createPairingRequest(request: CreatePairingRequest): CreatePairingResponse {
        val now = clock.instant()
        // Requests expire ten minutes after creation; effectiveStatus compares against this stored
        // instant.
        val expiresAt = now.plus(PAIRING_REQUEST_TTL)
        // Sixteen random bytes encode to 22 unpadded base64url characters, so ids look like
        // "pair_" followed by 22 characters.
        val requestId = "pair_${randomBase64Url(byteCount = 16)}"
        val confirmationCode = randomConfirmationCode()
        val deviceName = request.deviceName.trim()
        if (deviceName.isBlank()) {
            throw PairingRequestException("deviceName must not be blank", "PAIRING_DEVICE_NAME_INVALID")
        }
        // The trimmed secret is what gets hashed, and the claim step trims again before hashing,
        // so surrounding whitespace never breaks the match.
        val pairingSecret = request.pairingSecret.validPairingSecret()
        // A missing or blank appVersion is stored as null rather than rejected.
        val appVersion = request.appVersion?.validOptionalMetadata("appVersion")
        val protocolVersion = request.protocolVersion.validRequiredMetadata("protocolVersion")

        pairingRequestRepository.create(
            NewPairingRequest(
                requestId = requestId,
                confirmationCodeHash = confirmationCode.sha256Hex(),
                pairingSecretHash = pairingSecret.sha256Hex(),
                deviceName = deviceName,
                platform = request.platform,
                appVersion = appVersion,
                protocolVersion = protocolVersion,
                createdAt = now,
                expiresAt = expiresAt,
            ),
        )
        activity.info(logger, null, "pairing.requested", deviceName, requestId)

        // This response is the only place the plaintext confirmation code leaves the service; the
        // client must show it to the approver.
        return CreatePairingResponse(
            pairingRequestId = requestId,
            confirmationCode = confirmationCode,
            status = PairingRequestStatus.PENDING,
            expiresAt = expiresAt,
        )
    }

    fun getPairingRequest(requestId: String): PairingRequestResponse {
        val row = request(requestId)
        val status = row.effectiveStatus(clock.instant())
        // The server id is disclosed only once the effective status is APPROVED; other states get
        // null.
        return row.toResponse(status = status, serverId = if (status == PairingRequestStatus.APPROVED) serverIdentityService.currentServerId() else null)
    }

    @Transactional
    fun claimPairingRequest(
        requestId: String,
        request: ClaimPairingRequest,
    ): PairingRequestResponse {
        val now = clock.instant()
        val row = request(requestId)
        // A request that has expired since approval no longer passes, because effectiveStatus is
        // evaluated at this instant.
        if (row.effectiveStatus(now) != PairingRequestStatus.APPROVED) {
            throw PairingRequestException("pairing request is not approved", "PAIRING_NOT_APPROVED")
        }
        validatePairingSecret(row, request.pairingSecret)
        val deviceId = row.createdDeviceId
            ?: throw PairingRequestException("pairing request has no paired device", "PAIRING_DEVICE_MISSING")
        // An already set claim timestamp and a false result from markClaimed both raise the same
        // error, so credentials are handed out by at most one successful call per request through
        // this path.
        if (row.credentialsClaimedAt != null || !pairingRequestRepository.markClaimed(requestId, now)) {
            throw PairingRequestException(
                "pairing credentials already claimed",
                "PAIRING_CREDENTIALS_ALREADY_CLAIMED",
            )
        }
        activity.info(logger, row.approvedSyncName, "pairing.credentials.issued")
        val status = PairingRequestStatus.APPROVED
        val deviceSecret = pairedDeviceRepository.deviceSecret(deviceId)
        val serverId = serverIdentityService.currentServerId()
        // License details are attached only when the stored license state is Verified; any other
        // state yields null.
        val license = (licenseService.storedLicenseState() as? StoredLicenseState.Verified)
            ?.license
            ?.toPairingResponse()
        return row.toResponse(
            status = status,
            deviceSecret = deviceSecret,
            serverId = serverId,
            license = license,
            credentialsClaimed = true,
        )
    }

    fun listPairingRequests(): List<AdminPairingRequestResponse> {
        val now = clock.instant()
        // Status is recomputed per row with one shared instant, so every row in the list is judged
        // at the same moment.
        return pairingRequestRepository.list().map { row ->
            AdminPairingRequestResponse(
                pairingRequestId = row.requestId,
                status = row.effectiveStatus(now),
                deviceName = row.requestedDeviceName,
                expiresAt = row.expiresAt,
                clientType = row.approvedClientType,
                syncName = row.approvedSyncName,
                deviceId = row.createdDeviceId,
                platform = row.platform,
                appVersion = row.appVersion,
                protocolVersion = row.protocolVersion,
            )
        }
    }

    fun availableClientTypes(): List<ClientType> = pairingPolicy.availableClientTypes()

    fun listPairedDevices(): List<PairedDeviceResponse> =
        pairedDeviceRepository.list().map(PairedDeviceRecord::toResponse)

    @Transactional
    fun revokeDevice(deviceId: String): PairedDeviceResponse {
        // Revoking is idempotent: an already revoked device is neither revoked again nor logged
        // again.
        val existing = pairedDeviceRepository.find(deviceId) ?: throw PairedDeviceNotFoundException(deviceId)
        if (existing.revokedAt == null) {
            pairedDeviceRepository.revoke(deviceId, clock.instant())
            activity.info(logger, existing.syncName, "pairing.revoked")
        }
        // The device is read again so the response carries the revocation timestamp just written.
        return pairedDeviceRepository.find(deviceId)?.toResponse() ?: throw PairedDeviceNotFoundException(deviceId)
    }

    @Transactional
    fun approvePairingRequest(
        requestId: String,
        request: ApprovePairingRequest,
    ): PairingRequestResponse {
        // The registration lock is taken before the request is read, so the status check, policy
        // validation and device creation below all run under it within this transaction.
        pairedDeviceRepository.lockRegistration()
        val now = clock.instant()
        val row = request(requestId)
        if (row.effectiveStatus(now) != PairingRequestStatus.PENDING) {
            throw PairingRequestException("pairing request is not pending", "PAIRING_NOT_PENDING")
        }
        // The supplied code is trimmed before hashing, so " 042917 " matches a stored hash of
        // "042917".
        validateConfirmationCode(row, request.confirmationCode)
        val syncName = validSyncName(request.syncName)
        pairingPolicy.validateApproval(
            syncName = syncName,
            clientType = request.clientType,
            now = now,
        )

        val deviceId = "dev_${randomBase64Url(byteCount = 16)}"
        // Thirty-two random bytes give a 43-character unpadded base64url device secret, stored on
        // the device record and returned later only by a successful claim.
        val deviceSecret = randomBase64Url(byteCount = 32)

        pairedDeviceRepository.create(
            NewPairedDevice(
                deviceId = deviceId,
                deviceName = row.requestedDeviceName,
                clientType = request.clientType,
                syncName = syncName,
                deviceSecret = deviceSecret,
                platform = row.platform,
                appVersion = row.appVersion,
                protocolVersion = row.protocolVersion,
                pairedAt = now,
            ),
        )
        pairingRequestRepository.approve(
            requestId = requestId,
            clientType = request.clientType,
            syncName = syncName,
            deviceId = deviceId,
            at = now,
        )
        activity.info(logger, syncName, "pairing.approved", row.requestedDeviceName, request.clientType)

        // Re-reading through getPairingRequest returns the stored approval, including the server
        // id that APPROVED status unlocks.
        return getPairingRequest(requestId)
    }

    @Transactional
    fun rejectPairingRequest(requestId: String): PairingRequestResponse {
        val now = clock.instant()
        val row = request(requestId)
        // Only pending requests can be rejected; approved, rejected or expired ones raise
        // PAIRING_NOT_PENDING.
        if (row.effectiveStatus(now) != PairingRequestStatus.PENDING) {
            throw PairingRequestException("pairing request is not pending", "PAIRING_NOT_PENDING")
        }
        pairingRequestRepository.reject(requestId, now)
        activity.info(logger, null, "pairing.rejected", row.requestedDeviceName, requestId)
        return getPairingRequest(requestId)
    }

    /**
     * Unknown ids raise PairingRequestNotFoundException instead of returning null.
     */
    private fun request(requestId: String): PairingRequestRecord =
        pairingRequestRepository.find(requestId) ?: throw PairingRequestNotFoundException(requestId)

    private fun validateConfirmationCode(row: PairingRequestRecord, confirmationCode: String) {
        if (confirmationCode.trim().sha256Hex() != row.confirmationCodeHash) {
            throw PairingRequestException("confirmationCode is invalid", "PAIRING_CONFIRMATION_CODE_INVALID")
        }
    }

    private fun validatePairingSecret(row: PairingRequestRecord, pairingSecret: String) {
        if (pairingSecret.validPairingSecret().sha256Hex() != row.pairingSecretHash) {
            throw PairingRequestException("pairingSecret is invalid", "PAIRING_SECRET_INVALID")
        }
    }

    private fun validSyncName(raw: String): String {
        val value = raw.trim()
        // Regex.matches requires the whole string to match, so "team one" fails on the space while
        // "team-one.v2" passes.
        if (!SYNC_NAME_PATTERN.matches(value)) {
            throw PairingRequestException(
                "syncName must be an ASCII slug up to 64 characters",
                "SYNC_NAME_INVALID",
            )
        }
        return value
    }

    private fun String.validPairingSecret(): String {
        val value = trim()
        // The pattern accepts 32 to 128 base64url characters, so a 43-character value from 32
        // random bytes is valid.
        if (!PAIRING_SECRET_PATTERN.matches(value)) {
            throw PairingRequestException(
                "pairingSecret must be 32 to 128 base64url characters",
                "PAIRING_SECRET_INVALID",
            )
        }
        return value
    }

    private fun String.validRequiredMetadata(fieldName: String): String {
        val value = trim()
        // Trimming first means whitespace-only input counts as blank; the field name is passed as
        // a message argument so the error can name it.
        if (value.isBlank()) {
            throw PairingRequestException(
                "$fieldName must not be blank",
                "PAIRING_CLIENT_METADATA_INVALID",
                messageArguments = listOf(fieldName),
            )
        }
        if (value.length > CLIENT_METADATA_MAX_LENGTH) {
            throw PairingRequestException(
                "$fieldName is too long",
                "PAIRING_CLIENT_METADATA_INVALID",
                messageArguments = listOf(fieldName),
            )
        }
        return value
    }

    private fun String.validOptionalMetadata(fieldName: String): String? {
        val value = trim()
        // Unlike the required variant, an empty value here becomes null instead of an error.
        if (value.isEmpty()) return null
        if (value.length > CLIENT_METADATA_MAX_LENGTH) {
            throw PairingRequestException(
                "$fieldName is too long",
                "PAIRING_CLIENT_METADATA_INVALID",
                messageArguments = listOf(fieldName),
            )
        }
        return value
    }

    private fun PairingRequestRecord.toResponse(
        status: PairingRequestStatus,
        deviceSecret: String? = null,
        serverId: String? = null,
        license: PairedClientLicenseResponse? = null,
        credentialsClaimed: Boolean = credentialsClaimedAt != null,
    ): PairingRequestResponse =
        PairingRequestResponse(
            pairingRequestId = requestId,
            status = status,
            deviceName = requestedDeviceName,
            expiresAt = expiresAt,
            clientType = approvedClientType,
            syncName = approvedSyncName,
            deviceId = createdDeviceId,
            deviceSecret = deviceSecret,
            serverId = serverId,
            license = license,
            credentialsClaimed = credentialsClaimed,
            platform = platform,
            appVersion = appVersion,
            protocolVersion = protocolVersion,
        )

    /**
     * Maps the verified license for the client, taking expiresAt from licenseExpiresAt.
     */
    private fun StoredLicense.toPairingResponse(): PairedClientLicenseResponse =
        PairedClientLicenseResponse(
            licenseId = licenseId,
            customerName = customerName,
            serverId = serverId,
            revision = revision,
            issuedAt = issuedAt,
            expiresAt = licenseExpiresAt,
        )

    private fun randomConfirmationCode(): String =
        "%06d".format(secureRandom.nextInt(1_000_000))

    private fun randomBase64Url(byteCount: Int): String {
        val bytes = ByteArray(byteCount)
        secureRandom.nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /**
     * Hashes the UTF-8 bytes and renders each byte as two lowercase hex digits, giving 64
     * characters for comparison with stored hashes.
     */
    private fun String.sha256Hex(): String =
        MessageDigest.getInstance("SHA-256")
            .digest(toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }

    companion object {
        private val logger = LoggerFactory.getLogger(PairingService::class.java)
        private val PAIRING_REQUEST_TTL: Duration = Duration.ofMinutes(10)
        /**
         * Sync names are one to 64 characters drawn from letters, digits, dot, underscore and
         * hyphen.
         */
        private val SYNC_NAME_PATTERN = Regex("[A-Za-z0-9._-]{1,64}")
        private val PAIRING_SECRET_PATTERN = Regex("[A-Za-z0-9_-]{32,128}")
        private const val CLIENT_METADATA_MAX_LENGTH = 64
        /**
         * One SecureRandom is shared by every generator in this class: request ids, device ids,
         * device secrets and confirmation codes.
         */
        private val secureRandom = SecureRandom()
    }
}
