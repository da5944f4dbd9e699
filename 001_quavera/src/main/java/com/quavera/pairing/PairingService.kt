package com.quavera.pairing

import com.quavera.common.ServerIdentityService
import com.quavera.license.LicenseService
import com.quavera.license.StoredLicense
import com.quavera.license.StoredLicenseState
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.Base64

@Service
class PairingService(
    private val pairingRequestRepository: PairingRequestRepository,
    private val pairedDeviceRepository: PairedDeviceRepository,
    private val pairingPolicy: PairingPolicy,
    private val licenseService: LicenseService,
    private val serverIdentityService: ServerIdentityService,
) {
    private val clock: Clock = Clock.systemUTC()

    fun createPairingRequest(request: CreatePairingRequest): CreatePairingResponse {
        val now = Instant.now(clock)
        val expiresAt = now.plus(PAIRING_REQUEST_TTL)
        val requestId = "pair_${randomBase64Url(16)}"
        val confirmationCode = randomConfirmationCode()
        val deviceName = request.deviceName.trim().ifBlank {
            throw PairingRequestException("deviceName must not be blank", "PAIRING_DEVICE_NAME_INVALID")
        }
        val pairingSecret = request.pairingSecret.validPairingSecret()
        // appVersion is optional: null or whitespace-only input is stored as null. protocolVersion
        // below is required and rejected when blank.
        val appVersion = request.appVersion?.validOptionalMetadata("appVersion")
        val protocolVersion = request.protocolVersion.validRequiredMetadata("protocolVersion")

        pairingRequestRepository.create(
            NewPairingRequest(
                requestId = requestId,
                confirmationCodeHash = sha256Hex(confirmationCode),
                pairingSecretHash = sha256Hex(pairingSecret),
                requestedDeviceName = deviceName,
                platform = request.platform,
                appVersion = appVersion,
                protocolVersion = protocolVersion,
                requestedAt = now,
                expiresAt = expiresAt,
            ),
        )

        return CreatePairingResponse(
            requestId = requestId,
            confirmationCode = confirmationCode,
            status = PairingRequestStatus.PENDING,
            expiresAt = expiresAt,
        )
    }

    fun getPairingRequest(requestId: String): PairingRequestResponse {
        val record = pairingRequestRepository.find(requestId) ?: throw PairingRequestNotFoundException(requestId)
        val effectiveStatus = record.effectiveStatus(Instant.now(clock))
        return record.toResponse(
            status = effectiveStatus,
            serverId = if (effectiveStatus == PairingRequestStatus.APPROVED) {
                serverIdentityService.currentServerId()
            } else {
                null
            },
        )
    }

    @Transactional
    fun claimPairingRequest(
        requestId: String,
        request: ClaimPairingRequest,
    ): PairingRequestResponse {
        val now = Instant.now(clock)
        val record = pairingRequestRepository.find(requestId)
            ?: throw PairingRequestNotFoundException(requestId)

        // The status is evaluated at the current time, not taken as stored, so the decision uses
        // the same instant that is recorded as the claim time.
        if (record.effectiveStatus(now) != PairingRequestStatus.APPROVED) {
            throw PairingRequestException(
                message = "pairing request is not approved",
                errorCode = "PAIRING_NOT_APPROVED",
            )
        }

        // The secret is checked before the claim is marked, so a wrong secret never uses up the
        // single claim.
        validatePairingSecret(record, request.pairingSecret)
        val deviceId = record.createdDeviceId
            ?: throw PairingRequestException(
                message = "pairing request has no paired device",
                errorCode = "PAIRING_DEVICE_MISSING",
            )

        // The credentials go out only if the loaded record shows no earlier claim and markClaimed
        // reports success. A false return, such as when another claim got there first, is reported
        // as already claimed, so the device secret below is not sent back.
        if (record.credentialsClaimedAt != null || !pairingRequestRepository.markClaimed(requestId, now)) {
            throw PairingRequestException(
                message = "pairing credentials already claimed",
                errorCode = "PAIRING_CREDENTIALS_ALREADY_CLAIMED",
            )
        }

        // The record was read before markClaimed ran, so credentialsClaimed is set explicitly
        // instead of being taken from credentialsClaimedAt.
        return record.toResponse(
            status = PairingRequestStatus.APPROVED,
            deviceSecret = pairedDeviceRepository.deviceSecret(deviceId),
            serverId = serverIdentityService.currentServerId(),
            license = licenseService.storedLicenseState()
                .let { it as? StoredLicenseState.Verified }
                ?.license
                ?.toPairingResponse(),
            credentialsClaimed = true,
        )
    }

    fun listPairingRequests(): List<AdminPairingRequestResponse> {
        val now = Instant.now(clock)
        return pairingRequestRepository.list()
            .map { record ->
                AdminPairingRequestResponse(
                    requestId = record.requestId,
                    status = record.effectiveStatus(now),
                    deviceName = record.requestedDeviceName,
                    expiresAt = record.expiresAt,
                    clientType = record.approvedClientType,
                    syncName = record.approvedSyncName,
                    deviceId = record.createdDeviceId,
                    platform = record.platform,
                    appVersion = record.appVersion,
                    protocolVersion = record.protocolVersion,
                )
            }
    }

    fun availableClientTypes(): List<ClientType> = pairingPolicy.availableClientTypes()

    fun listPairedDevices(): List<PairedDeviceResponse> = pairedDeviceRepository.list()
        .map { device -> device.toResponse() }

    @Transactional
    fun revokeDevice(deviceId: String): PairedDeviceResponse {
        val existing = pairedDeviceRepository.find(deviceId)
            ?: throw PairedDeviceNotFoundException(deviceId)
        // An already revoked device is left untouched, so the first revokedAt is kept and repeated
        // calls return the same state.
        if (existing.revokedAt == null) {
            pairedDeviceRepository.revoke(deviceId, Instant.now(clock))
        }
        return pairedDeviceRepository.find(deviceId)
            ?.toResponse()
            ?: throw PairedDeviceNotFoundException(deviceId)
    }

    @Transactional
    fun approvePairingRequest(
        requestId: String,
        request: ApprovePairingRequest,
    ): PairingRequestResponse {
        val now = Instant.now(clock)
        val record = pairingRequestRepository.find(requestId)
            ?: throw PairingRequestNotFoundException(requestId)

        // Only a pending request can be approved. An approved, rejected or otherwise non-pending
        // one fails with PAIRING_NOT_PENDING.
        if (record.effectiveStatus(now) != PairingRequestStatus.PENDING) {
            throw PairingRequestException(
                message = "pairing request is not pending",
                errorCode = "PAIRING_NOT_PENDING",
            )
        }

        validateConfirmationCode(record, request.confirmationCode)
        val syncName = request.syncName.validSyncName()
        pairingPolicy.validateApproval(
            syncName = syncName,
            clientType = request.clientType,
            requestedAt = now,
        )

        // The device row is written before the request is marked approved. Both happen in one
        // transaction, so a failure in either undoes the other.
        val deviceId = "dev_${randomBase64Url(16)}"
        pairedDeviceRepository.create(
            NewPairedDevice(
                deviceId = deviceId,
                displayName = record.requestedDeviceName,
                clientType = request.clientType,
                syncName = syncName,
                deviceSecret = randomBase64Url(32),
                platform = record.platform,
                appVersion = record.appVersion,
                protocolVersion = record.protocolVersion,
                pairedAt = now,
            ),
        )
        pairingRequestRepository.approve(
            requestId = requestId,
            clientType = request.clientType,
            syncName = syncName,
            deviceId = deviceId,
            approvedAt = now,
        )

        // The request is read back so the response carries the approved client type, sync name and
        // device id just written.
        return getPairingRequest(requestId)
    }

    @Transactional
    fun rejectPairingRequest(requestId: String): PairingRequestResponse {
        val now = Instant.now(clock)
        val record = pairingRequestRepository.find(requestId)
            ?: throw PairingRequestNotFoundException(requestId)

        if (record.effectiveStatus(now) != PairingRequestStatus.PENDING) {
            throw PairingRequestException(
                message = "pairing request is not pending",
                errorCode = "PAIRING_NOT_PENDING",
            )
        }

        pairingRequestRepository.reject(requestId = requestId, rejectedAt = now)
        return getPairingRequest(requestId)
    }

    private fun validateConfirmationCode(
        record: PairingRequestRecord,
        confirmationCode: String,
    ) {
        // The code is compared as a string, so leading zeros count: "004217" and "4217" hash
        // differently.
        val normalizedCode = confirmationCode.trim()
        if (sha256Hex(normalizedCode) != record.confirmationCodeHash) {
            throw PairingRequestException(
                message = "confirmationCode is invalid",
                errorCode = "PAIRING_CONFIRMATION_CODE_INVALID",
            )
        }
    }

    private fun validatePairingSecret(
        record: PairingRequestRecord,
        pairingSecret: String,
    ) {
        // The supplied secret is trimmed and pattern-checked first. A malformed secret fails with
        // the same error code as a mismatched one.
        if (sha256Hex(pairingSecret.validPairingSecret()) != record.pairingSecretHash) {
            throw PairingRequestException(
                message = "pairingSecret is invalid",
                errorCode = "PAIRING_SECRET_INVALID",
            )
        }
    }

    private fun String.validSyncName(): String {
        val normalized = trim()
        if (!SYNC_NAME_PATTERN.matches(normalized)) {
            throw PairingRequestException(
                message = "syncName must be an ASCII slug up to 64 characters",
                errorCode = "SYNC_NAME_INVALID",
            )
        }
        return normalized
    }

    private fun String.validPairingSecret(): String {
        val normalized = trim()
        if (!PAIRING_SECRET_PATTERN.matches(normalized)) {
            throw PairingRequestException(
                message = "pairingSecret must be 32 to 128 base64url characters",
                errorCode = "PAIRING_SECRET_INVALID",
            )
        }
        return normalized
    }

    private fun String.validRequiredMetadata(fieldName: String): String {
        val normalized = trim()
        if (normalized.isBlank()) {
            throw PairingRequestException(
                message = "$fieldName must not be blank",
                errorCode = "PAIRING_CLIENT_METADATA_INVALID",
                violatedFields = listOf(fieldName),
            )
        }
        if (normalized.length > CLIENT_METADATA_MAX_LENGTH) {
            throw PairingRequestException(
                message = "$fieldName is too long",
                errorCode = "PAIRING_CLIENT_METADATA_INVALID",
                violatedFields = listOf(fieldName),
            )
        }
        return normalized
    }

    private fun String.validOptionalMetadata(fieldName: String): String? {
        val normalized = trim()
        if (normalized.isEmpty()) {
            return null
        }
        if (normalized.length > CLIENT_METADATA_MAX_LENGTH) {
            throw PairingRequestException(
                message = "$fieldName is too long",
                errorCode = "PAIRING_CLIENT_METADATA_INVALID",
                violatedFields = listOf(fieldName),
            )
        }
        return normalized
    }

    /**
     * credentialsClaimed defaults to whether this record already has a claim time. Callers that
     * just marked the claim pass it explicitly.
     */
    private fun PairingRequestRecord.toResponse(
        status: PairingRequestStatus,
        deviceSecret: String? = null,
        serverId: String? = null,
        license: PairedClientLicenseResponse? = null,
        credentialsClaimed: Boolean = this.credentialsClaimedAt != null,
    ): PairingRequestResponse = PairingRequestResponse(
        requestId = requestId,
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

    private fun StoredLicense.toPairingResponse(): PairedClientLicenseResponse =
        PairedClientLicenseResponse(
            licenseId = licenseId,
            customerName = customerName,
            serverId = serverId,
            revision = revision,
            issuedAt = issuedAt,
            expiresAt = licenseExpiresAt,
        )

    /**
     * nextInt(1_000_000) gives 0..999999, and %06d pads to six digits, e.g. 4217 becomes "004217".
     * Only its hash is stored, so the plaintext is available only in the create response.
     */
    private fun randomConfirmationCode(): String = "%06d".format(secureRandom.nextInt(1_000_000))

    private fun randomBase64Url(byteCount: Int): String {
        val bytes = ByteArray(byteCount)
        secureRandom.nextBytes(bytes)
        // Unpadded base64url of n bytes is ceil(4n/3) characters: 16 bytes give 22 characters and
        // 32 bytes give 43.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    private fun sha256Hex(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Formatting a negative Byte with %02x yields its unsigned value, so each byte is two
        // lowercase hex digits and a digest is always 64 characters.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    private companion object {
        /**
         * A request's expiresAt is ten minutes after its creation time.
         */
        val PAIRING_REQUEST_TTL: Duration = Duration.ofMinutes(10)
        /**
         * Letters, digits, dot, underscore and hyphen, 1 to 64 characters after trimming.
         */
        val SYNC_NAME_PATTERN = Regex("[A-Za-z0-9._-]{1,64}")
        /**
         * Base64url alphabet without padding, 32 to 128 characters after trimming.
         */
        val PAIRING_SECRET_PATTERN = Regex("[A-Za-z0-9_-]{32,128}")
        const val CLIENT_METADATA_MAX_LENGTH = 64
        val secureRandom = SecureRandom()
    }
}
