/*
 * Manages one temporary support login kept in a single support_access row with id 1. enable
 * generates a random password, stores only its encoded hash with creation and expiry instants, and
 * upserts that row. activePasswordHash and status read the row back and treat it as usable only
 * while it is unrevoked and unexpired. disable stamps revoked_at. Instants are written with
 * Instant.toString and parsed back with Instant.parse.
 */
package com.quavera.security

import java.security.SecureRandom
import java.time.Clock
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.core.RowMapper
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class SupportAccessService(
    private val jdbcTemplate: JdbcTemplate,
    private val passwordEncoder: PasswordEncoder,
) {
    /**
     * UTC system clock; every timestamp written or compared here comes from it.
     */
    private val clock = Clock.systemUTC()
    private val secureRandom = SecureRandom()

    /**
     * With no row yet, returns an inactive status whose timestamps are all null.
     */
    fun status(): SupportAccessStatus {
        val now = Instant.now(clock)
        return jdbcTemplate.query(
            """
            select created_at, expires_at, revoked_at
            from support_access
            where id = 1
            """.trimIndent(),
            RowMapper { rs, _ ->
                val expiresAt = Instant.parse(rs.getString("expires_at"))
                // revoked_at stays null until disable runs, so the parse is skipped in that case.
                val revokedAt = rs.getString("revoked_at")?.let(Instant::parse)
                // Example: expiry 12:00Z, unrevoked, now 11:59Z gives active; at exactly 12:00Z
                // isAfter is false, so inactive.
                SupportAccessStatus(
                    active = revokedAt == null && expiresAt.isAfter(now),
                    createdAt = Instant.parse(rs.getString("created_at")),
                    expiresAt = expiresAt,
                    revokedAt = revokedAt,
                )
            },
        ).firstOrNull() ?: SupportAccessStatus(active = false)
    }

    /**
     * Returns the stored hash only while unrevoked and unexpired, otherwise null; the expiry check
     * runs in SQL against the current instant passed as a string.
     */
    fun activePasswordHash(): String? {
        val now = Instant.now(clock)
        return jdbcTemplate.query(
            """
            select password_hash
            from support_access
            where id = 1
              and revoked_at is null
              and expires_at > ?
            """.trimIndent(),
            RowMapper { rs, _ -> rs.getString("password_hash") },
            now.toString(),
        ).firstOrNull()
    }

    @Transactional
    fun enable(durationHours: Int): EnabledSupportAccess {
        // Only 1, 8 or 72 hours pass; 24, for example, throws before a password is generated or
        // anything is written.
        if (durationHours !in ALLOWED_DURATION_HOURS) {
            throw SupportAccessException("Unsupported support access duration")
        }
        val password = generatePassword()
        val now = Instant.now(clock)
        // Example: 8 hours from 09:00Z gives an expiresAt of 17:00Z.
        val expiresAt = now.plus(durationHours.toLong(), ChronoUnit.HOURS)
        // The upsert keeps a single row with id 1 and resets revoked_at, so enabling again
        // replaces the earlier hash and expiry.
        jdbcTemplate.update(
            """
            insert into support_access(id, password_hash, created_at, expires_at, revoked_at)
            values (1, ?, ?, ?, null)
            on conflict(id) do update set
                password_hash = excluded.password_hash,
                created_at = excluded.created_at,
                expires_at = excluded.expires_at,
                revoked_at = null
            """.trimIndent(),
            passwordEncoder.encode(password),
            now.toString(),
            expiresAt.toString(),
        )
        // The plain password leaves only through this return value; the database holds just its
        // encoded form.
        return EnabledSupportAccess(password = password, expiresAt = expiresAt)
    }

    /**
     * The revoked_at is null guard keeps the first revocation time on repeat calls; with no row,
     * nothing changes.
     */
    fun disable() {
        jdbcTemplate.update(
            "update support_access set revoked_at = ? where id = 1 and revoked_at is null",
            Instant.now(clock).toString(),
        )
    }

    /**
     * 18 random bytes encode to 24 URL-safe Base64 characters with no padding.
     */
    private fun generatePassword(): String {
        val bytes = ByteArray(18)
        secureRandom.nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    companion object {
        const val SUPPORT_USERNAME = "support"
        val ALLOWED_DURATION_HOURS = setOf(1, 8, 72)
    }
}
