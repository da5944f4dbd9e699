/*
 * Failure of a pairing request, with a code and message arguments.
 */
package com.quavera.pairing

class PairingRequestException(
    message: String,
    val code: String = "PAIRING_REQUEST_INVALID",
    val messageArguments: List<Any> = emptyList(),
) : RuntimeException(message)
