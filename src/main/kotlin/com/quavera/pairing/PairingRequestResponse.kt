/*
 * Holds one pairing request's state: its id, status, device name and expiry, with every other
 * property optional in the constructor.
 */
package com.quavera.pairing

import java.time.Instant

/**
 * As a data class, its equals, hashCode and copy work over all fourteen properties.
 */
data class PairingRequestResponse(
    val pairingRequestId: String,
    val status: PairingRequestStatus,
    val deviceName: String,
    val expiresAt: Instant,
    val clientType: ClientType? = null,
    val syncName: String? = null,
    val deviceId: String? = null,
    val deviceSecret: String? = null,
    val serverId: String? = null,
    val license: PairedClientLicenseResponse? = null,
    val credentialsClaimed: Boolean = false,
    val platform: ClientPlatform? = null,
    val appVersion: String? = null,
    val protocolVersion: String? = null
)
