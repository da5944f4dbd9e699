/*
 * Bundles an outbox file's name, size, content type and open input stream.
 */
package com.quavera.sync

import org.springframework.core.io.InputStreamResource
import java.io.InputStream

data class OutboxFileContent(
    val name: String,
    val size: Long,
    val contentType: String,
    val inputStream: InputStream
) {
    /**
     * The resource shares this stream, so reading either one consumes the other.
     */
    fun asResource(): InputStreamResource = InputStreamResource(inputStream)
}
