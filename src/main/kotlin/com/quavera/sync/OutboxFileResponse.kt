/*
 * Holds one file's name, size, modification instant and content type as an immutable value.
 */
package com.quavera.sync

import java.time.Instant

data class OutboxFileResponse(
    val name: String,
    val size: Long,
    val modifiedAt: Instant,
    val contentType: String,
)
