/*
 * Pairs an image's file content with its modification time and ETag value.
 */
package com.quavera.sync

import java.time.Instant

data class ProductImageContent(
    val file: OutboxFileContent,
    val modifiedAt: Instant,
    val etag: String,
)
