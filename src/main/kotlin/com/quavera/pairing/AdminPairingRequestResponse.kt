/*
 * Admin list view of one pairing request; only id, status, device name and expiry are required,
 * and the rest default to null.
 */
package com.quavera.pairing

import java.time.Instant

data class AdminPairingRequestResponse(
    val pairingRequestId: String,
    val status: PairingRequestStatus,
    val deviceName: String,
    val expiresAt: Instant,
    val clientType: ClientType? = null,
    val syncName: String? = null,
    val deviceId: String? = null,
    val platform: ClientPlatform? = null,
    val appVersion: String? = null,
    val protocolVersion: String? = null
)
