package com.quavera.storage

import com.quavera.config.StorageProperties
import java.nio.file.Files
import java.nio.file.Path
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class StorageRoutingService(
    private val jdbcTemplate: JdbcTemplate,
    private val storageProperties: StorageProperties
) {
    fun defaultInboxDirectory(): Path = configuredDirectory(INBOX_SETTING_KEY, storageProperties.inboxDirectory)

    fun defaultOutboxDirectory(): Path = configuredDirectory(OUTBOX_SETTING_KEY, storageProperties.outboxDirectory)

    fun inboxDirectory(syncName: String): Path =
        route(syncName).inboxPath?.let(::asDirectory) ?: defaultInboxDirectory()

    fun outboxDirectory(syncName: String): Path =
        route(syncName).outboxPath?.let(::asDirectory) ?: defaultOutboxDirectory()

    /**
     * With no stored row both sides use the defaults, and a row with one null column falls back on
     * that side only.
     */
    fun route(syncName: String): StorageRoute {
        val override = jdbcTemplate.query(
            """
            select inbox_path, outbox_path
            from sync_storage_routes
            where sync_name = ?
            """.trimIndent(),
            { rs, _ -> StorageRouteOverride(rs.getString("inbox_path"), rs.getString("outbox_path")) },
            syncName
        ).firstOrNull()
        return StorageRoute(
            syncName = syncName,
            inboxPath = override?.inboxPath,
            outboxPath = override?.outboxPath,
            effectiveInboxPath = override?.inboxPath?.let(::asDirectory) ?: defaultInboxDirectory(),
            effectiveOutboxPath = override?.outboxPath?.let(::asDirectory) ?: defaultOutboxDirectory()
        )
    }

    @Transactional
    fun updateRoute(syncName: String, inboxPath: String?, outboxPath: String?): StorageRoute {
        // Both paths are checked and created before any write, so one bad path leaves the stored
        // route unchanged.
        val inbox = normalizeOptionalDirectory(inboxPath)
        val outbox = normalizeOptionalDirectory(outboxPath)
        // Clearing both overrides removes the row instead of storing an all-null override.
        if (inbox == null && outbox == null) {
            jdbcTemplate.update("delete from sync_storage_routes where sync_name = ?", syncName)
        } else {
            // The upsert sets both columns, so passing null for one side clears that side's
            // override.
            jdbcTemplate.update(
                """
                insert into sync_storage_routes(sync_name, inbox_path, outbox_path)
                values (?, ?, ?)
                on conflict(sync_name) do update set
                    inbox_path = excluded.inbox_path,
                    outbox_path = excluded.outbox_path,
                    updated_at = current_timestamp
                """.trimIndent(),
                syncName,
                inbox,
                outbox
            )
        }
        return route(syncName)
    }

    fun normalizeRequiredDirectory(path: String): String {
        val normalized = path.trim()
        if (normalized.isBlank()) throw StoragePathException("Directory path must not be blank")
        return prepareDirectory(asDirectory(normalized)).toString()
    }

    /**
     * A blank setting counts as unset and falls back to the configured property.
     */
    private fun configuredDirectory(key: String, fallback: Path): Path {
        val value = jdbcTemplate.query("select value from app_settings where key = ?", { rs, _ -> rs.getString("value") }, key).firstOrNull()
        return value?.takeIf(String::isNotBlank)?.let(::asDirectory) ?: fallback
    }

    private fun normalizeOptionalDirectory(path: String?): String? {
        // Null means no override, but an all-whitespace string is rejected rather than treated as
        // null.
        val value = path?.trim() ?: return null
        if (value.isBlank()) throw StoragePathException("Custom directory path must not be blank")
        return prepareDirectory(asDirectory(value)).toString()
    }

    private fun asDirectory(rawPath: String): Path =
        try {
            // Relative paths resolve against the working directory, so "in" run from /srv becomes
            // /srv/in.
            Path.of(rawPath).toAbsolutePath().normalize()
        } catch (exception: RuntimeException) {
            throw StoragePathException("Invalid directory path: $rawPath", exception)
        }

    private fun prepareDirectory(path: Path): Path {
        try {
            // This succeeds when the directory already exists, and the check below still rejects
            // unwritable targets.
            Files.createDirectories(path)
            if (!Files.isDirectory(path) || !Files.isWritable(path)) {
                throw StoragePathException("Directory is not writable: $path")
            }
        } catch (exception: StoragePathException) {
            throw exception
        } catch (exception: Exception) {
            throw StoragePathException("Cannot create or write directory: $path", exception)
        }
        return path
    }

    companion object {
        const val INBOX_SETTING_KEY = "storage.inbox.path"
        const val OUTBOX_SETTING_KEY = "storage.outbox.path"
    }

    private data class StorageRouteOverride(val inboxPath: String?, val outboxPath: String?)
}
