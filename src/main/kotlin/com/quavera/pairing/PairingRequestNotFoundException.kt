/*
 * Failure raised when a pairing request id has no match.
 */
package com.quavera.pairing

class PairingRequestNotFoundException(
    requestId: String,
) : RuntimeException("Pairing request not found: $requestId") {
    val code: String = "PAIRING_NOT_FOUND"
}
