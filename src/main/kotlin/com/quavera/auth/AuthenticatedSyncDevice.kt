/*
 * Holds the device id, sync name and client type that authenticate returns.
 */
package com.quavera.auth

import com.quavera.pairing.ClientType

data class AuthenticatedSyncDevice(
    val deviceId: String,
    val syncName: String,
    val clientType: ClientType,
)
