/*
 * Groups a device's client type, sync name and secret as one value.
 */
package com.quavera.pairing

data class PairedDeviceCredentials(
    val clientType: ClientType,
    val syncName: String,
    val deviceSecret: String,
)
