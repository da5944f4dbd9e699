/*
 * Supplies a stable server fingerprint, stored in app_metadata under a single key. The first call
 * generates a random url-safe value and inserts it without overwriting an existing row. It then
 * re-reads the stored value, so concurrent callers agree on one fingerprint. Later calls return
 * the stored value directly.
 */
package com.quavera.license

import java.security.SecureRandom
import java.util.Base64

import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.core.RowMapper
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class ServerFingerprintService(
    private val jdbcTemplate: JdbcTemplate,
) {
    @Transactional
    fun currentFingerprint(): String {
        // Fast path: when the key row already exists, its value is returned at once.
        jdbcTemplate.query(
            """
            select value
            from app_metadata
            where key = ?
            """.trimIndent(),
            { rs, _ -> rs.getString("value") },
            SERVER_FINGERPRINT_KEY,
        ).firstOrNull()
            ?.let { return it }

        // 32 random bytes encode to 43 unpadded Base64url characters after the prefix.
        val generated = "srvfp_${randomBase64Url(32)}"
        // On conflict the earlier row is kept, so a stored fingerprint is not replaced here.
        jdbcTemplate.update(
            """
            insert into app_metadata(key, value)
            values (?, ?)
            on conflict(key) do nothing
            """.trimIndent(),
            SERVER_FINGERPRINT_KEY,
            generated,
        )
        // Re-read so that a concurrently stored fingerprint wins over the one generated here.
        return jdbcTemplate.query(
            """
            select value
            from app_metadata
            where key = ?
            """.trimIndent(),
            { rs, _ -> rs.getString("value") },
            SERVER_FINGERPRINT_KEY,
        ).first()
    }

    private fun randomBase64Url(byteCount: Int): String {
        val bytes = ByteArray(byteCount)
        secureRandom.nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    private companion object {
        const val SERVER_FINGERPRINT_KEY = "server.fingerprint"
        val secureRandom = SecureRandom()
    }
}
