/*
 * Immutable view of one paired device: identity, names, client type and pairing time are required,
 * and every other field defaults to null.
 */
package com.quavera.pairing

import java.time.Instant

data class PairedDeviceResponse(
    val deviceId: String,
    val deviceName: String,
    val clientType: ClientType,
    val syncName: String,
    val platform: ClientPlatform? = null,
    val appVersion: String? = null,
    val protocolVersion: String? = null,
    val pairedAt: Instant,
    val lastSeenAt: Instant? = null,
    val revokedAt: Instant? = null,
)
