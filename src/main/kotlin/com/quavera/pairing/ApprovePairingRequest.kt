/*
 * Body of the approve endpoint: a confirmation code, a client type and a sync name.
 */
package com.quavera.pairing

data class ApprovePairingRequest(
    val confirmationCode: String,
    val clientType: ClientType,
    val syncName: String
)
