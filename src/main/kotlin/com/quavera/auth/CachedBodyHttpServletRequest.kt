/*
 * Wraps a request so a body already read into memory can be read again, reporting content length
 * from the cached bytes instead of the original request.
 */
package com.quavera.auth

import com.quavera.sync.sha256Hex
import jakarta.servlet.ReadListener
import jakarta.servlet.ServletInputStream
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletRequestWrapper
import java.io.BufferedReader
import java.io.ByteArrayInputStream

/**
 * Serves the body the filter already read, so the controller can read it again.
 */
class CachedBodyHttpServletRequest(
    request: HttpServletRequest,
    private val body: ByteArray,
) : HttpServletRequestWrapper(request) {
    /**
     * Each call builds a fresh stream at offset zero, so every reader sees the whole body.
     */
    override fun getInputStream(): ServletInputStream {
        val input = ByteArrayInputStream(body)
        return object : ServletInputStream() {
            override fun read(): Int = input.read()
            override fun read(b: ByteArray, off: Int, len: Int): Int = input.read(b, off, len)
            override fun isFinished(): Boolean = input.available() == 0
            override fun isReady(): Boolean = true
            // Only blocking reads are supported; registering an async listener throws.
            override fun setReadListener(listener: ReadListener) = throw UnsupportedOperationException()
        }
    }

    /**
     * Falls back to UTF-8 when the request names no character encoding.
     */
    override fun getReader(): BufferedReader = inputStream.bufferedReader(charset(characterEncoding ?: "UTF-8"))

    override fun getContentLength(): Int = body.size

    override fun getContentLengthLong(): Long = body.size.toLong()
}

/**
 * Hashes the bytes through the InputStream helper imported from the sync package.
 */
internal fun ByteArray.sha256Hex(): String = inputStream().sha256Hex()
