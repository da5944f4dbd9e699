/*
 * Device-side input that starts pairing; only appVersion is optional and defaults to null.
 */
package com.quavera.pairing

data class CreatePairingRequest(
    val deviceName: String,
    val pairingSecret: String,
    val platform: ClientPlatform,
    val appVersion: String? = null,
    val protocolVersion: String
)
