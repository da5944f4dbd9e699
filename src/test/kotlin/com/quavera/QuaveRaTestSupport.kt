/*
 * Gives integration tests a running application with MockMvc, plus helpers that act as a paired
 * device. pairDevice drives the public pairing endpoints and the admin approval, then returns the
 * id and secret from the claim. signatureHeaders and signed use that secret to sign a request over
 * its method, path, time, nonce and content hash. Before the context starts, the companion's
 * property source points the database and every storage folder into one temporary directory, which
 * it keeps in dataDirectory.
 */
package com.quavera

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import com.quavera.pairing.PairingService
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.MediaType
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic
import org.springframework.test.annotation.DirtiesContext
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request

/**
 * Each test class gets its own application on a fresh data folder and SQLite file, with the admin
 * user admin / test-password and the licensing server pointed at a closed local port.
 */
@SpringBootTest
@AutoConfigureMockMvc
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_CLASS)
abstract class QuaveRaTestSupport {
    @Autowired
    lateinit var mockMvc: MockMvc

    @Autowired
    lateinit var jdbcTemplate: JdbcTemplate

    @Autowired
    lateinit var pairingService: PairingService

    /**
     * A plain mapper of its own, used only to read response bodies into trees.
     */
    val objectMapper = ObjectMapper()

    /**
     * deviceSecret is the HMAC key for signed requests, and syncName is the name given at
     * approval.
     */
    data class DeviceCredentials(val deviceId: String, val deviceSecret: String, val syncName: String)

    /** Pairs a device the way a device and the administrator do: request, approve, claim. */
    fun pairDevice(syncName: String, clientType: String = "FULL"): DeviceCredentials {
        // A new random secret on each call, so pairings within one test class never share a
        // pairing secret.
        val secret = "s" + UUID.randomUUID().toString().replace("-", "") + "0123456789"
        val created = json(
            mockMvc.perform(
                post("/api/v1/pairing/requests").contentType(MediaType.APPLICATION_JSON)
                    .content("""{"deviceName":"Device $syncName","pairingSecret":"$secret","platform":"ANDROID","protocolVersion":"2"}"""),
            ).andReturn().response.contentAsString,
        )
        val id = created["pairingRequestId"].asText()
        // Approval goes through the admin API with basic auth and must echo the confirmation code
        // from the create response; its response is not read.
        mockMvc.perform(
            post("/ui/api/pairing-requests/$id/approve").with(httpBasic(ADMIN_USER, ADMIN_PASSWORD))
                .contentType(MediaType.APPLICATION_JSON)
                .content("""{"confirmationCode":"${created["confirmationCode"].asText()}","clientType":"$clientType","syncName":"$syncName"}"""),
        )
        // The claim repeats the pairing secret from the create call and returns the device id and
        // secret used for signing.
        val claimed = json(
            mockMvc.perform(
                post("/api/v1/pairing/requests/$id/claim").contentType(MediaType.APPLICATION_JSON)
                    .content("""{"pairingSecret":"$secret"}"""),
            ).andReturn().response.contentAsString,
        )
        return DeviceCredentials(claimed["deviceId"].asText(), claimed["deviceSecret"].asText(), syncName)
    }

    /** The signature headers the README describes; contentHash is the body's SHA-256 or file-sha256:<hex>. */
    fun signatureHeaders(device: DeviceCredentials, method: String, path: String, contentHash: String, nonce: String = UUID.randomUUID().toString()): HttpHeaders {
        val timestamp = Instant.now().epochSecond.toString()
        // The five fields are joined by newlines in this fixed order; the timestamp and nonce are
        // also sent as their own headers.
        val canonical = listOf(method, path, timestamp, nonce, contentHash).joinToString("\n")
        val signature = hmacBase64Url(device.deviceSecret, canonical)
        return HttpHeaders().apply {
            add("X-Device-Id", device.deviceId)
            add("X-Timestamp", timestamp)
            add("X-Nonce", nonce)
            add("X-Signature", signature)
        }
    }

    /**
     * The method string is both parsed into an HttpMethod and signed exactly as written.
     * contentHash defaults to the hex SHA-256 of body, which for the empty default body is the
     * hash of zero bytes.
     */
    fun signed(
        device: DeviceCredentials,
        method: String,
        path: String,
        body: ByteArray = ByteArray(0),
        contentHash: String = sha256Hex(body),
        nonce: String = UUID.randomUUID().toString(),
    ): MockHttpServletRequestBuilder =
        request(HttpMethod.valueOf(method), path).headers(signatureHeaders(device, method, path, contentHash, nonce))
            .contentType(MediaType.APPLICATION_JSON).content(body)

    /**
     * Kotlin's toByteArray uses UTF-8 for both key and text, and the 32-byte MAC encodes to 43
     * URL-safe characters without padding.
     */
    fun hmacBase64Url(secret: String, text: String): String = Mac.getInstance("HmacSHA256").apply {
        init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
    }.doFinal(text.toByteArray()).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    /** Demo mode has one device slot, so every other device gives it up first. */
    fun pairOnlyDevice(syncName: String): DeviceCredentials {
        // Only devices without revokedAt are revoked, so devices that are already revoked are
        // skipped.
        pairingService.listPairedDevices().filter { it.revokedAt == null }.forEach { pairingService.revokeDevice(it.deviceId) }
        return pairDevice(syncName)
    }

    fun json(text: String): JsonNode = objectMapper.readTree(text)

    /**
     * Each byte becomes two lowercase hex digits, so a digest is always 64 characters long.
     */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    companion object {
        const val ADMIN_USER = "admin"
        const val ADMIN_PASSWORD = "test-password"
        lateinit var dataDirectory: Path

        @JvmStatic
        @DynamicPropertySource
        fun properties(registry: DynamicPropertyRegistry) {
            // Runs at each context start, and DirtiesContext closes the context after each class,
            // so every class gets a new directory.
            dataDirectory = Files.createTempDirectory("quavera-test")
            registry.add("spring.datasource.url") { "jdbc:sqlite:${dataDirectory.resolve("quavera.db")}" }
            registry.add("quavera.storage.inbox-path") { dataDirectory.resolve("inbox").toString() }
            registry.add("quavera.storage.outbox-path") { dataDirectory.resolve("outbox").toString() }
            registry.add("quavera.storage.cache-path") { dataDirectory.resolve("cache").toString() }
            registry.add("quavera.storage.diagnostics-path") { dataDirectory.resolve("diagnostics").toString() }
            registry.add("quavera.admin.password") { ADMIN_PASSWORD }
            registry.add("quavera.licensing.base-url") { "http://127.0.0.1:9" }
        }
    }
}
