/*
 * Holds one stored pairing request, and works out its status at a given moment without changing
 * the stored value.
 */
package com.quavera.pairing

import java.time.Instant

data class PairingRequestRecord(
    val requestId: String,
    val confirmationCodeHash: String,
    val pairingSecretHash: String,
    val status: PairingRequestStatus,
    val requestedDeviceName: String,
    val platform: ClientPlatform?,
    val appVersion: String?,
    val protocolVersion: String?,
    val approvedClientType: ClientType?,
    val approvedSyncName: String?,
    val expiresAt: Instant,
    val createdDeviceId: String?,
    val credentialsClaimedAt: Instant?,
) {
    /**
     * A pending request whose expiresAt is at or before now reads as EXPIRED, so expiresAt 10:00
     * checked at 10:00 gives EXPIRED, while approved or rejected requests keep their status.
     */
    fun effectiveStatus(now: Instant): PairingRequestStatus =
        if (status == PairingRequestStatus.PENDING && expiresAt <= now) PairingRequestStatus.EXPIRED else status
}
