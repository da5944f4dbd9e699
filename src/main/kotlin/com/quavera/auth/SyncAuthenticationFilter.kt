/*
 * Authenticates sync API requests by hashing the request payload and passing that hash with the
 * request to SyncAuthenticationService. Multipart uploads are not read: their hash comes from the
 * X-File-SHA256 header with a "file-sha256:" prefix. Other bodies are read in full, cached in a
 * CachedBodyHttpServletRequest and hashed. The authenticated device is stored as the request
 * attribute authenticatedSyncDevice, and failures end the chain with a JSON error response.
 */
package com.quavera.auth

import com.quavera.license.DemoSyncAccessException
import com.quavera.storage.DiagnosticReportService
import jakarta.servlet.FilterChain
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.stereotype.Component
import org.springframework.web.filter.OncePerRequestFilter

@Component
class SyncAuthenticationFilter(
    private val syncAuthenticationService: SyncAuthenticationService
) : OncePerRequestFilter() {
    companion object {
        /**
         * Accepts only lowercase hex of exactly 64 characters; matches() must cover the whole
         * string, so an uppercase digest fails authentication.
         */
        private val SHA256_HEX_PATTERN = Regex("[a-f0-9]{64}")
        private const val MAX_REQUEST_BODY_BYTES = DiagnosticReportService.MAX_REPORT_BYTES
    }

    /**
     * Skips everything outside /api/v1/ and /api/v2/, plus the pairing, health and server-info
     * endpoints; for example, /api/v1/pairing/requests/abc is skipped while
     * /api/v2/pairing/requests is filtered.
     */
    override fun shouldNotFilter(request: HttpServletRequest): Boolean {
        val path = request.requestURI
        return (!path.startsWith("/api/v1/") && !path.startsWith("/api/v2/")) ||
            path == "/api/v1/pairing/requests" ||
            path == "/api/v1/pairing/migrations" ||
            path.startsWith("/api/v1/pairing/requests/") ||
            path == "/api/v1/health" || path == "/api/v1/server/info"
    }

    override fun doFilterInternal(
        request: HttpServletRequest,
        response: HttpServletResponse,
        filterChain: FilterChain
    ) {
        try {
            // Multipart bodies stay unread so the handler can still consume the file; the digest
            // the client declares takes the place of the body hash.
            if (isMultipart(request)) {
                val fileHash = requiredFileSha256(request)
                val device = syncAuthenticationService.authenticate(request, "file-sha256:$fileHash")
                request.setAttribute("authenticatedSyncDevice", device)
                filterChain.doFilter(request, response)
                return
            }
            val diagnosticUpload = request.requestURI == "/api/v1/diagnostics/reports" &&
                request.method == "POST"
            // Diagnostic uploads are read one byte past the limit so an oversized body can be detected
            val body = if (diagnosticUpload) request.inputStream.readNBytes(MAX_REQUEST_BODY_BYTES + 1)
            else request.inputStream.readAllBytes()
            if (diagnosticUpload && body.size > MAX_REQUEST_BODY_BYTES) {
                response.status = 413
                response.contentType = "application/json"
                response.writer.write(
                    "{\"code\":\"DIAGNOSTIC_REPORT_TOO_LARGE\",\"message\":\"Diagnostic report exceeds 2 MiB\"}"
                )
                return
            }
            // The wrapper replays the bytes already consumed; without it, downstream readers would
            // see an exhausted stream.
            val wrappedRequest = CachedBodyHttpServletRequest(request, body)
            val device = syncAuthenticationService.authenticate(wrappedRequest, body.sha256Hex())
            wrappedRequest.setAttribute("authenticatedSyncDevice", device)
            filterChain.doFilter(wrappedRequest, response)
        } catch (ex: DemoSyncAccessException) {
            response.status = ex.status.value()
            response.contentType = "application/json"
            response.writer.write("{\"code\":\"${ex.code}\",\"message\":\"${ex.message}\"}")
        } catch (_: SyncAuthenticationException) {
            response.status = 401
            response.contentType = "application/json"
            response.writer.write("{\"code\":\"SYNC_AUTH_INVALID\",\"message\":\"unauthorized\"}")
        }
    }

    private fun isMultipart(request: HttpServletRequest): Boolean {
        return request.contentType?.startsWith("multipart/form-data", ignoreCase = true) == true
    }

    private fun requiredFileSha256(request: HttpServletRequest): String {
        val value = request.getHeader("X-File-SHA256")?.trim().orEmpty()
        if (!SHA256_HEX_PATTERN.matches(value)) {
            throw SyncAuthenticationException()
        }
        return value
    }
}
