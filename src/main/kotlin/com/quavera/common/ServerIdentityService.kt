/*
 * Keeps one server identifier in app_metadata under a fixed key. Both writers insert with
 * on-conflict-do-nothing and then re-read, so an existing identifier is never overwritten.
 */
package com.quavera.common

import java.util.UUID
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.core.RowMapper
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class ServerIdentityService(
    private val jdbcTemplate: JdbcTemplate,
) {
    @Transactional
    fun currentServerId(): String {
        // A new identifier of the form srv_ plus a random UUID is made only when none is stored.
        return storedServerId() ?: "srv_${UUID.randomUUID()}".let { serverId ->
            jdbcTemplate.update(
                """
                insert into app_metadata(key, value)
                values (?, ?)
                on conflict(key) do nothing
                """.trimIndent(),
                SERVER_ID_KEY,
                serverId,
            )
            // Re-reading returns whichever value won if another writer inserted first, because the
            // conflict clause dropped ours.
            storedServerId() ?: throw IllegalStateException("failed to persist server identity")
        }
    }

    fun storedServerId(): String? =
        jdbcTemplate.query(
            "select value from app_metadata where key = ?",
            RowMapper { rs, _ -> rs.getString("value") },
            SERVER_ID_KEY,
        ).firstOrNull()

    @Transactional
    fun adoptVerifiedServerId(serverId: String): String {
        require(serverId.isNotBlank()) { "server identity must not be blank" }
        jdbcTemplate.update(
            """
            insert into app_metadata(key, value)
            values (?, ?)
            on conflict(key) do nothing
            """.trimIndent(),
            SERVER_ID_KEY,
            serverId,
        )
        // Returns the stored identifier, which differs from the argument when one already existed.
        return storedServerId() ?: throw IllegalStateException("failed to persist server identity")
    }

    companion object {
        const val SERVER_ID_KEY = "server.id"
    }
}
