/*
 * Plain value pairing a short error code with a human-readable message.
 */
package com.quavera.sync

data class ApiErrorResponse(
    val code: String,
    val message: String
)
