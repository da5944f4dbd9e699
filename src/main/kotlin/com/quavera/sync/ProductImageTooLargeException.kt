package com.quavera.sync

/**
 * Unchecked failure carrying an over-limit product image's name and byte size.
 */
class ProductImageTooLargeException(
    val fileName: String,
    val size: Long,
) : RuntimeException("Product image '$fileName' is $size bytes and exceeds the 8 MiB limit")
