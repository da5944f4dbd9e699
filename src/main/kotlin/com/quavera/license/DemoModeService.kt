/*
 * Enforces the demo limits: one active paired device and a capped number of timed sync sessions.
 * status reports usage for display, deviceSlotAvailable answers whether another device may pair,
 * and requireExchange opens or reuses a session for each authenticated sync request. The counters
 * are read from app_metadata on every call rather than held in memory.
 */
package com.quavera.license

import com.quavera.pairing.PairedDeviceRepository
import java.time.Clock
import java.time.Duration
import java.time.Instant
import org.springframework.http.HttpStatus
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service

data class DemoModeStatus(
    val deviceLimit: Int,
    val exchangeLimit: Int,
    val exchangesUsed: Int,
    val exchangesRemaining: Int,
    val sessionDuration: Duration,
)

/**
 * The trial of a server with no license. An exchange is one sync session: the first sync request
 * while no session is open opens one for SESSION_DURATION and uses one exchange. The count and the
 * open session live in app_metadata, so a restart does not reset them.
 */
@Service
class DemoModeService(
    private val jdbcTemplate: JdbcTemplate,
    private val pairedDeviceRepository: PairedDeviceRepository,
) {
    private val clock: Clock = Clock.systemUTC()

    fun status(): DemoModeStatus {
        val used = exchangesUsed()
        // Remaining never drops below zero, so a stored count of 25 still shows 0 left.
        return DemoModeStatus(DEVICE_LIMIT, EXCHANGE_LIMIT, used, (EXCHANGE_LIMIT - used).coerceAtLeast(0), SESSION_DURATION)
    }

    /**
     * With a limit of 1, this is true only while no device is active.
     */
    fun deviceSlotAvailable(): Boolean = pairedDeviceRepository.countActive() < DEVICE_LIMIT

    /**
     * Synchronized so two concurrent requests in one process cannot both open a session and each
     * spend an exchange; other processes sharing the database are not covered.
     */
    @Synchronized
    fun requireExchange() {
        val now = clock.instant()
        val sessionExpiresAt = metadata(SESSION_EXPIRES_AT_KEY)?.let(Instant::parse)
        // Inside an open session further requests cost nothing. A session opened at 10:00 covers
        // requests before 10:30, and a request at exactly 10:30 opens a new one.
        if (sessionExpiresAt != null && sessionExpiresAt.isAfter(now)) return
        val used = exchangesUsed()
        // With 20 exchanges used the 21st session is refused, though a session that is still open
        // runs to its end.
        if (used >= EXCHANGE_LIMIT) {
            throw DemoSyncAccessException(HttpStatus.FORBIDDEN, "DEMO_EXCHANGE_LIMIT_EXCEEDED", "demo exchange limit reached")
        }
        saveMetadata(EXCHANGES_USED_KEY, (used + 1).toString())
        saveMetadata(SESSION_EXPIRES_AT_KEY, now.plus(SESSION_DURATION).toString())
    }

    /**
     * A missing or non-numeric stored value counts as zero used.
     */
    private fun exchangesUsed(): Int = metadata(EXCHANGES_USED_KEY)?.toIntOrNull() ?: 0

    private fun metadata(key: String): String? =
        jdbcTemplate.queryForList("select value from app_metadata where key = ?", String::class.java, key).firstOrNull()

    /**
     * Inserts the key, or overwrites its value and refreshes updated_at when the key exists.
     */
    private fun saveMetadata(key: String, value: String) {
        jdbcTemplate.update(
            """
            insert into app_metadata(key, value) values (?, ?)
            on conflict(key) do update set value = excluded.value, updated_at = current_timestamp
            """.trimIndent(),
            key,
            value,
        )
    }

    companion object {
        const val DEVICE_LIMIT = 1
        const val EXCHANGE_LIMIT = 20
        val SESSION_DURATION: Duration = Duration.ofMinutes(30)
        const val EXCHANGES_USED_KEY = "demo.exchanges_used"
        const val SESSION_EXPIRES_AT_KEY = "demo.session_expires_at"
    }
}
