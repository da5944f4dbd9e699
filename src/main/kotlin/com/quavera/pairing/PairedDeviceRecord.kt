package com.quavera.pairing

import java.time.Instant

/**
 * Полная запись paired-устройства — то, что лежит в `paired_devices` и пригодно
 * для сборки ответа [PairedDeviceResponse]. Секрета в записи нет.
 */
data class PairedDeviceRecord(
    val deviceId: String,
    val deviceName: String,
    val clientType: ClientType,
    val syncName: String,
    val platform: ClientPlatform?,
    val appVersion: String?,
    val protocolVersion: String?,
    val pairedAt: Instant,
    val lastSeenAt: Instant?,
    val revokedAt: Instant?,
) {
    /**
     * Copies every field one to one, so the response never carries a device secret. A device that
     * was never seen or never revoked keeps those fields null.
     */
    fun toResponse(): PairedDeviceResponse = PairedDeviceResponse(
        deviceId = deviceId,
        deviceName = deviceName,
        clientType = clientType,
        syncName = syncName,
        platform = platform,
        appVersion = appVersion,
        protocolVersion = protocolVersion,
        pairedAt = pairedAt,
        lastSeenAt = lastSeenAt,
        revokedAt = revokedAt,
    )
}
