/*
 * Holds a pending pairing request that stores hashes of its confirmation code and pairing secret,
 * along with its creation and expiry times.
 */
package com.quavera.pairing

import java.time.Instant

data class NewPairingRequest(
    val requestId: String,
    val confirmationCodeHash: String,
    val pairingSecretHash: String,
    val deviceName: String,
    val platform: ClientPlatform,
    val appVersion: String?,
    val protocolVersion: String,
    val createdAt: Instant,
    val expiresAt: Instant,
)
