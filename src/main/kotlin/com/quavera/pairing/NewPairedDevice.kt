/*
 * Holds the values recorded for a newly paired device, including its secret; platform, app version
 * and protocol version may be null.
 */
package com.quavera.pairing

import java.time.Instant

data class NewPairedDevice(
    val deviceId: String,
    val deviceName: String,
    val clientType: ClientType,
    val syncName: String,
    val deviceSecret: String,
    val platform: ClientPlatform?,
    val appVersion: String?,
    val protocolVersion: String?,
    val pairedAt: Instant,
)
