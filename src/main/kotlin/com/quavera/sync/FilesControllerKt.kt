@file:JvmName("FilesControllerKt")

package com.quavera.sync

import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import java.io.InputStream
import java.security.MessageDigest

internal fun InputStream.sha256Hex(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = read(buffer)
        // read returns -1 at end of stream. The stream is not closed here; the caller owns it.
        if (read < 0) break
        digest.update(buffer, 0, read)
    }
    // "%02x" gives two lowercase hex digits per byte, so the 32-byte digest becomes 64 characters.
    return digest.digest().joinToString(separator = "") { "%02x".format(it) }
}

fun OutboxFileContent.downloadHeaders(): HttpHeaders {
    val headers = HttpHeaders()
    headers.contentType = MediaType.parseMediaType(contentType)
    headers.contentLength = size
    // filename* with UTF-8 lets non-ASCII file names survive in the header.
    headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename*=UTF-8''" + name.urlEncode())
    return headers
}
