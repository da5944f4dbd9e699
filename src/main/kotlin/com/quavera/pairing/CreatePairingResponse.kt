/*
 * Reply to a new pairing request, giving its id, confirmation code, status and expiry time.
 */
package com.quavera.pairing

import java.time.Instant

data class CreatePairingResponse(
    val pairingRequestId: String,
    val confirmationCode: String,
    val status: PairingRequestStatus,
    val expiresAt: Instant
)
