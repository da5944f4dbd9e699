/*
 * Bundles a thumbnail file path with its ETag and bytes.
 */
package com.quavera.sync

import java.nio.file.Path

internal data class CachedThumbnail(
    val path: Path,
    val etag: String,
    val bytes: ByteArray
)
