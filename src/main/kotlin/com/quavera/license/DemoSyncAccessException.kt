/*
 * Carries the HTTP status and code for a refused sync request.
 */
package com.quavera.license

import org.springframework.http.HttpStatus

class DemoSyncAccessException(
    val status: HttpStatus,
    val code: String,
    override val message: String,
) : RuntimeException(message)
