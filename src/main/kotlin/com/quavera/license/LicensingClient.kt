/*
 * Sends license activation, license renewal and instance-lease requests to a licensing server as
 * POSTs, and turns each reply into a typed result or a LicensingClientException. Each public
 * method fixes an endpoint path and passes the request to one of two post helpers. A helper reads
 * the whole reply body as UTF-8 text. It sends non-2xx replies to mapError and successful ones to
 * a parser. Transport failures become a temporary communication error, and bad success bodies
 * become non-temporary errors. One RestClient and one ObjectMapper are built at construction and
 * shared by every call.
 */
package com.quavera.license

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.quavera.config.LicensingProperties
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatusCode
import org.springframework.http.client.SimpleClientHttpRequestFactory
import org.springframework.stereotype.Component
import org.springframework.web.client.RestClient
import org.springframework.web.client.RestClientException
import java.time.Duration
import java.time.Instant

/**
 * Both post helpers use this code and message for every transport-level failure, and mark that
 * failure as temporary.
 */
const val LICENSING_COMMUNICATION_FAILED_CODE = "LICENSING_COMMUNICATION_FAILED"
const val LICENSING_COMMUNICATION_FAILED_MESSAGE =
    "Cannot contact licensing server. Check internet connection and licensing server URL, then try again."

@Component
class LicensingClient(
    properties: LicensingProperties,
) {
    private val objectMapper = ObjectMapper()
    /**
     * Trailing slashes are trimmed so the base URL joins cleanly with the paths below, which all
     * begin with "/".
     */
    private val restClient: RestClient =
        RestClient.builder()
            .baseUrl(properties.baseUrl.trimEnd('/'))
            .requestFactory(
                SimpleClientHttpRequestFactory().apply {
                    // Exceeding either timeout ends the call with a RestClientException, which the
                    // post helpers turn into the communication failure.
                    setConnectTimeout(properties.connectTimeout)
                    setReadTimeout(properties.readTimeout)
                },
            )
            .build()

    /**
     * Activation and renewal both go through postIssue and give back the same signed-token result.
     */
    fun activate(request: LicensingActivationRequest): LicensingIssueResponse =
        postIssue("/api/v1/licenses/activate", request)

    fun renew(request: LicensingRenewalRequest): LicensingIssueResponse =
        postIssue("/api/v1/licenses/renew", request)

    /**
     * Claiming and renewing a lease send the same request shape and differ only in the path.
     */
    fun claimInstanceLease(request: LicensingInstanceLeaseRequest): LicensingInstanceLeaseResponse =
        postInstanceLease("/api/v1/activations/lease/claim", request)

    fun renewInstanceLease(request: LicensingInstanceLeaseRequest): LicensingInstanceLeaseResponse =
        postInstanceLease("/api/v1/activations/lease/renew", request)

    private fun postInstanceLease(
        path: String,
        request: LicensingInstanceLeaseRequest,
    ): LicensingInstanceLeaseResponse {
        try {
            return restClient.post()
                .uri(path)
                .body(request)
                .exchange { _, response ->
                    val body = response.body.readAllBytes().toString(Charsets.UTF_8)
                    // The body is read before the status check so that mapError can use the
                    // server's error details. The exception it returns is not a
                    // RestClientException, so the catch below lets it pass unchanged.
                    if (!response.statusCode.is2xxSuccessful) {
                        throw mapError(response.statusCode, response.headers, body)
                    }
                    parseInstanceLeaseResponse(body)
                }
        } catch (ex: RestClientException) {
            // The original RestClientException is kept as the cause, while callers see only the
            // fixed code and message.
            throw LicensingClientException(
                code = LICENSING_COMMUNICATION_FAILED_CODE,
                message = LICENSING_COMMUNICATION_FAILED_MESSAGE,
                temporary = true,
                cause = ex,
            )
        }
    }

    /**
     * The request is typed as Any so that activation and renewal requests share this path.
     */
    private fun postIssue(path: String, request: Any): LicensingIssueResponse {
        try {
            return restClient.post()
                .uri(path)
                .body(request)
                .exchange { _, response ->
                    val body = response.body.readAllBytes().toString(Charsets.UTF_8)
                    if (!response.statusCode.is2xxSuccessful) {
                        throw mapError(response.statusCode, response.headers, body)
                    }
                    parseIssueResponse(body)
                }
        } catch (ex: RestClientException) {
            throw LicensingClientException(
                code = LICENSING_COMMUNICATION_FAILED_CODE,
                message = LICENSING_COMMUNICATION_FAILED_MESSAGE,
                temporary = true,
                cause = ex,
            )
        }
    }

    private fun parseIssueResponse(body: String): LicensingIssueResponse {
        val root = objectMapper.readTree(body)
        // signedToken must be a JSON string. For example, {"signedToken": 5} or a missing field
        // gives LICENSING_RESPONSE_INVALID with temporary false.
        val signedToken = root.path("signedToken").takeIf { it.isTextual }?.asText()
            ?: throw LicensingClientException(
                code = "LICENSING_RESPONSE_INVALID",
                message = "licensing response does not include signedToken",
                temporary = false,
            )
        // The payload is not validated. If it is absent, path returns a missing node rather than
        // null.
        return LicensingIssueResponse(signedToken = signedToken, payload = root.path("payload"))
    }

    private fun parseInstanceLeaseResponse(body: String): LicensingInstanceLeaseResponse {
        val expiresRaw = objectMapper.readTree(body)
            .path("instanceLeaseExpiresAt")
            .takeIf { it.isTextual }
            ?.asText()
            ?: throw LicensingClientException(
                code = "LICENSING_RESPONSE_INVALID",
                message = "licensing response does not include instanceLeaseExpiresAt",
                temporary = false,
            )
        // Text that Instant.parse rejects is reported with the same code and message as a missing
        // field.
        val expiresAt = runCatching { Instant.parse(expiresRaw) }.getOrElse {
            throw LicensingClientException(
                code = "LICENSING_RESPONSE_INVALID",
                message = "licensing response does not include instanceLeaseExpiresAt",
                temporary = false,
            )
        }
        return LicensingInstanceLeaseResponse(instanceLeaseExpiresAt = expiresAt)
    }

    private fun mapError(
        statusCode: HttpStatusCode,
        headers: HttpHeaders,
        body: String,
    ): LicensingClientException {
        // A blank or unparseable body leaves root null, so the fallbacks below apply.
        val root = body.takeIf { it.isNotBlank() }?.let { runCatching { objectMapper.readTree(it) }.getOrNull() }
        // Example: a 503 with an HTML body gives the code LICENSING_HTTP_503 and the message
        // "licensing request failed with HTTP 503".
        val code = root?.path("code")?.takeIf { it.isTextual }?.asText()
            ?: "LICENSING_HTTP_${statusCode.value()}"
        val message = root?.path("message")?.takeIf { it.isTextual }?.asText()
            ?: "licensing request failed with HTTP ${statusCode.value()}"
        // Only 429 and 5xx are temporary, so a 400 or 401 gives false.
        val temporary = statusCode.value() == 429 || statusCode.is5xxServerError
        // Only integer seconds are read here. For example, "120" becomes 120 seconds, while the
        // HTTP-date form leaves retryAfter null.
        val retryAfter =
            headers.getFirst(HttpHeaders.RETRY_AFTER)?.toLongOrNull()?.let(Duration::ofSeconds)
        return LicensingClientException(
            code = code,
            message = message,
            temporary = temporary,
            retryAfter = retryAfter,
        )
    }
}
