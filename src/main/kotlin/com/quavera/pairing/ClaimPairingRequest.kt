/*
 * Claim input that carries only a pairing secret.
 */
package com.quavera.pairing

data class ClaimPairingRequest(
    val pairingSecret: String
)
