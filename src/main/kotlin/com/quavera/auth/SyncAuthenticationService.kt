/*
 * Authenticates a signed sync request in a fixed order: required headers, active device
 * credentials, timestamp window, HMAC signature, then nonce replay. Only after all of these pass
 * does it mark the device seen, check pairing policy for its client type and, on a server with no
 * license, draw a demo exchange. Authentication failures throw SyncAuthenticationException without
 * detail, while policy and demo refusals surface as DemoSyncAccessException. The caller supplies
 * the content hash, so the body is hashed outside this class.
 */
package com.quavera.auth

import com.quavera.license.DemoModeService
import com.quavera.license.DemoSyncAccessException
import com.quavera.license.LicenseService
import com.quavera.license.StoredLicenseState
import com.quavera.pairing.PairedDeviceRepository
import com.quavera.pairing.PairingPolicy
import com.quavera.pairing.PairingRequestException
import jakarta.servlet.http.HttpServletRequest
import java.security.MessageDigest
import java.time.Clock
import java.time.Duration
import java.time.temporal.ChronoUnit
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import org.springframework.http.HttpStatus
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service

/**
 * Checks a signed sync request. X-Signature is the Base64url HMAC-SHA256, keyed with the device
 * secret, of method, path with query string, X-Timestamp, X-Nonce and the content hash, joined by
 * "\n".
 */
@Service
class SyncAuthenticationService(
    private val pairedDeviceRepository: PairedDeviceRepository,
    private val pairingPolicy: PairingPolicy,
    private val licenseService: LicenseService,
    private val demoModeService: DemoModeService,
    private val jdbcTemplate: JdbcTemplate,
) {
    private val clock: Clock = Clock.systemUTC()

    fun authenticate(request: HttpServletRequest, contentHash: String): AuthenticatedSyncDevice {
        val deviceId = request.requiredHeader("X-Device-Id")
        val timestamp = request.requiredHeader("X-Timestamp")
        val nonce = request.requiredHeader("X-Nonce")
        val signature = request.requiredHeader("X-Signature")
        val credentials = pairedDeviceRepository.findActiveCredentials(deviceId) ?: throw SyncAuthenticationException()
        // Truncated to whole seconds to match the epoch-second X-Timestamp header.
        val now = clock.instant().truncatedTo(ChronoUnit.SECONDS)
        val epochSeconds = timestamp.toLongOrNull() ?: throw SyncAuthenticationException()
        // Example: with now at 1000, a timestamp of 700 gives a skew of 300 and passes, while 699
        // gives 301 and fails. Future timestamps are limited the same way.
        if (abs(now.epochSecond - epochSeconds) > MAX_CLOCK_SKEW.seconds) {
            throw SyncAuthenticationException()
        }
        // The signed path includes the query, so a request to /sync?a=1 must be signed over
        // /sync?a=1, not /sync.
        val path = request.requestURI + (request.queryString?.let { "?$it" } ?: "")
        val canonical = listOf(request.method, path, timestamp, nonce, contentHash).joinToString("\n")
        val expected = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(credentials.deviceSecret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        }.doFinal(canonical.toByteArray(Charsets.UTF_8)).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
        // Compares the Base64url strings in constant time rather than with ==.
        if (!MessageDigest.isEqual(expected.toByteArray(Charsets.UTF_8), signature.toByteArray(Charsets.UTF_8))) {
            throw SyncAuthenticationException()
        }
        // Expired nonces are purged first, so old rows do not pile up.
        jdbcTemplate.update("delete from used_nonces where expires_at < ?", now.toString())
        // Nonces are kept for ten minutes, twice the skew. A timestamp five minutes ahead stays
        // acceptable until ten minutes from now, so any replay inside the window still finds its
        // nonce.
        val inserted = jdbcTemplate.update(
            "insert or ignore into used_nonces(device_id, nonce, expires_at) values (?, ?, ?)",
            deviceId,
            nonce,
            now.plus(MAX_CLOCK_SKEW.multipliedBy(2)).toString(),
        )
        // inserted is 1 only for a new row; an ignored insert gives 0 and the request fails as a
        // replay.
        if (inserted != 1) {
            throw SyncAuthenticationException()
        }
        pairedDeviceRepository.markSeen(deviceId, now)
        // A policy rejection is rethrown as a 403 DemoSyncAccessException that keeps the policy
        // code.
        try {
            pairingPolicy.validateCredentialAccess(credentials.clientType, now)
        } catch (ex: PairingRequestException) {
            throw DemoSyncAccessException(HttpStatus.FORBIDDEN, ex.code, ex.message ?: ex.code)
        }
        // Only the Missing license state draws a demo exchange here.
        if (licenseService.storedLicenseState() == StoredLicenseState.Missing) {
            demoModeService.requireExchange()
        }
        return AuthenticatedSyncDevice(deviceId, credentials.syncName, credentials.clientType)
    }

    /**
     * Missing, empty and whitespace-only headers all fail; values are returned trimmed, and the
     * trimmed timestamp and nonce are what get signed.
     */
    private fun HttpServletRequest.requiredHeader(name: String): String =
        getHeader(name)?.trim()?.takeIf { it.isNotEmpty() } ?: throw SyncAuthenticationException()

    private companion object {
        val MAX_CLOCK_SKEW: Duration = Duration.ofMinutes(5)
    }
}
