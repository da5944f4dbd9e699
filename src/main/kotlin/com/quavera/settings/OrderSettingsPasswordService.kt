/*
 * Stores one password for order settings as a salted PBKDF2 verifier and hands devices a signed
 * description of it. setPassword derives the verifier and upserts it into the row with id 1.
 * currentVerifier reads that row back. hasCustomPassword and signedPolicy both choose between
 * CUSTOM and DEFAULT by whether the row exists. signedPolicy then signs the result with
 * HMAC-SHA256 under the caller's device secret.
 */
package com.quavera.settings

import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.security.SecureRandom
import java.util.Base64
import java.util.HexFormat
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

@Service
class OrderSettingsPasswordService(
    private val jdbcTemplate: JdbcTemplate,
) {
    fun hasCustomPassword(): Boolean = currentVerifier() != null

    @Transactional
    fun setPassword(password: String) {
        require(password.isNotEmpty()) { "Password must not be empty" }
        // A fresh 16-byte salt on each call means setting the same password twice stores different
        // verifiers.
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        val spec = PBEKeySpec(password.toCharArray(), salt, ITERATIONS, HASH_BITS)
        val verifier = try {
            SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).encoded
        } finally {
            // Clears the spec's internal copy of the password even when derivation throws.
            spec.clearPassword()
        }
        // The upsert keeps a single row with id 1 and replaces salt, verifier and iteration count
        // in one statement; the 32-byte verifier is stored as 64 hex characters.
        jdbcTemplate.update(
            """
            insert into mobile_order_settings_password(id, salt_hex, verifier_hex, iterations)
            values (1, ?, ?, ?)
            on conflict(id) do update set salt_hex = excluded.salt_hex,
                verifier_hex = excluded.verifier_hex, iterations = excluded.iterations,
                updated_at = current_timestamp
            """.trimIndent(),
            HexFormat.of().formatHex(salt),
            HexFormat.of().formatHex(verifier),
            ITERATIONS,
        )
    }

    fun signedPolicy(deviceId: String, nonce: String, deviceSecret: String): OrderSettingsPasswordPolicy {
        val verifier = currentVerifier()
        val mode = if (verifier == null) "DEFAULT" else "CUSTOM"
        val iterations = verifier?.iterations ?: 0
        val salt = verifier?.saltHex ?: ""
        val verifierHex = verifier?.verifierHex ?: ""
        // Seven fields are joined by newlines in fixed order, and a checker must rebuild exactly
        // this string. The nonce ties each signature to one request. With no stored row, the
        // fields are the context, the device id, the nonce, DEFAULT, 0 and two blank lines.
        val canonical = listOf(POLICY_CONTEXT, deviceId, nonce, mode, iterations.toString(), salt, verifierHex)
            .joinToString("\n")
        val signature = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(deviceSecret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        }.doFinal(canonical.toByteArray(Charsets.UTF_8)).let {
            // The 32-byte MAC becomes 43 URL-safe Base64 characters with no padding.
            Base64.getUrlEncoder().withoutPadding().encodeToString(it)
        }
        return OrderSettingsPasswordPolicy(mode, iterations, salt, verifierHex, signature)
    }

    /**
     * No row gives null, which the callers treat as DEFAULT mode.
     */
    private fun currentVerifier(): StoredVerifier? = jdbcTemplate.query(
        "select salt_hex, verifier_hex, iterations from mobile_order_settings_password where id = 1",
    ) { rs, _ -> StoredVerifier(rs.getString(1), rs.getString(2), rs.getInt(3)) }.firstOrNull()

    private data class StoredVerifier(val saltHex: String, val verifierHex: String, val iterations: Int)

    companion object {
        const val POLICY_CONTEXT = "quavera-order-settings-policy-v1"
        // The count is stored with each verifier and read back from the row, so changing it here
        // affects only passwords set afterwards.
        const val ITERATIONS = 210_000
        private const val SALT_BYTES = 16
        private const val HASH_BITS = 256
        private const val ALGORITHM = "PBKDF2WithHmacSHA256"
    }
}
