package com.quavera.storage

import com.quavera.config.StorageProperties
import java.nio.file.Files
import java.nio.file.Path
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Directory lookup order is the per-sync row in sync_storage_routes, then the app_settings key,
 * then the StorageProperties value. Every call reads the database, with no caching.
 */
@Service
class StorageRoutingService(
    private val jdbcTemplate: JdbcTemplate,
    private val storageProperties: StorageProperties
) {
    // Returns the configured or default inbox directory.
    fun defaultInboxDirectory(): Path {
        return configuredDirectory(INBOX_SETTING_KEY, storageProperties.inboxDirectory)
    }

    // Returns the configured or default outbox directory.
    fun defaultOutboxDirectory(): Path {
        return configuredDirectory(OUTBOX_SETTING_KEY, storageProperties.outboxDirectory)
    }

    // Returns the configured images directory.
    // Falls back to an "images" folder in the default outbox directory, not in a sync-specific route.
    fun imagesDirectory(): Path {
        // The fallback follows the resolved default outbox, so changing the outbox setting also
        // moves images unless storage.images.path is set.
        val candidate = defaultOutboxDirectory().resolve("images")
        return configuredDirectory(IMAGES_SETTING_KEY, candidate)
    }

    // Resolves inbox directory for a sync, using per-sync override or default fallback.
    fun inboxDirectory(syncName: String): Path {
        val override = route(syncName).inboxPath
        return override?.let { asDirectory(it) } ?: defaultInboxDirectory()
    }

    // Resolves outbox directory for a sync, using per-sync override or default fallback.
    fun outboxDirectory(syncName: String): Path {
        val override = route(syncName).outboxPath
        return override?.let { asDirectory(it) } ?: defaultOutboxDirectory()
    }

    // Reads raw route overrides and effective paths for the selected sync name.
    fun route(syncName: String): StorageRoute {
        // A sync with no row gets both overrides as null, so the defaults apply.
        val row = jdbcTemplate.query(
            """
            select inbox_path, outbox_path
            from sync_storage_routes
            where sync_name = ?
            """.trimIndent(),
            { rs, _ ->
                StorageRouteOverride(
                    inboxPath = rs.getString("inbox_path"),
                    outboxPath = rs.getString("outbox_path")
                )
            },
            syncName
        ).firstOrNull()

        // Raw overrides are returned next to the effective paths so callers can tell an explicit
        // override from a fallback.
        return StorageRoute(
            syncName,
            row?.inboxPath,
            row?.outboxPath,
            row?.inboxPath?.let { asDirectory(it) } ?: defaultInboxDirectory(),
            row?.outboxPath?.let { asDirectory(it) } ?: defaultOutboxDirectory()
        )
    }

    // Creates/updates per-sync inbox/outbox overrides and returns resolved values.
    @Transactional
    fun updateRoute(syncName: String, inboxPath: String?, outboxPath: String?): StorageRoute {
        val inboxOverride = normalizeOptionalDirectory(inboxPath)
        val outboxOverride = normalizeOptionalDirectory(outboxPath)

        // Clearing both overrides removes the row instead of storing an all-null route.
        if (inboxOverride == null && outboxOverride == null) {
            jdbcTemplate.update("delete from sync_storage_routes where sync_name = ?", syncName)
        } else {
            // Both columns are replaced, so passing null for one side clears that override rather
            // than keeping the stored value. The upsert needs a unique constraint on sync_name.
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
                inboxOverride,
                outboxOverride
            )
        }

        // The route is read again so the result shows the stored row resolved against the current
        // defaults.
        return route(syncName)
    }

    // Normalizes and validates a required directory, creating it if needed.
    fun normalizeRequiredDirectory(path: String): String {
        val trimmed = path.trim()
        if (trimmed.isBlank()) {
            throw StoragePathException("Directory path must not be blank")
        }
        return prepareDirectory(asDirectory(trimmed)).toString()
    }

    // Reads one global storage setting with fallback to the given path.
    private fun configuredDirectory(key: String, fallback: Path): Path {
        val stored = jdbcTemplate.query(
            "select value from app_settings where key = ?",
            { rs, _ -> rs.getString("value") },
            key
        ).firstOrNull()

        // A blank stored value counts as unset. The fallback is returned as given, without
        // normalizing.
        return stored?.takeIf { it.isNotBlank() }?.let { asDirectory(it) } ?: fallback
    }

    // Normalizes optional per-sync override paths, treating null as "not overridden".
    private fun normalizeOptionalDirectory(value: String?): String? {
        // Null means no override, but a blank string is rejected here rather than treated as null.
        if (value == null) {
            return null
        }

        val trimmed = value.trim()
        if (trimmed.isBlank()) {
            throw StoragePathException("Custom directory path must not be blank")
        }
        // The directory is created and checked before it is stored, so an unusable path fails the
        // update and nothing is written.
        return prepareDirectory(asDirectory(trimmed)).toString()
    }

    // Converts user path input into an absolute normalized path.
    private fun asDirectory(path: String): Path {
        // Relative input resolves against the process working directory. Malformed input raises
        // InvalidPathException, a RuntimeException, which is wrapped here.
        return try {
            Path.of(path).toAbsolutePath().normalize()
        } catch (ex: RuntimeException) {
            throw StoragePathException("Invalid directory path: $path", ex)
        }
    }

    // Ensures the target directory exists and is writable.
    private fun prepareDirectory(directory: Path): Path {
        try {
            Files.createDirectories(directory)
            if (!Files.isDirectory(directory) || !Files.isWritable(directory)) {
                throw StoragePathException("Directory is not writable: $directory")
            }
            return directory
        } catch (ex: StoragePathException) {
            throw ex
        } catch (ex: Exception) {
            throw StoragePathException("Cannot create or write directory: $directory", ex)
        }
    }

    private data class StorageRouteOverride(
        val inboxPath: String?,
        val outboxPath: String?
    )

    companion object {
        const val INBOX_SETTING_KEY = "storage.inbox.path"
        const val OUTBOX_SETTING_KEY = "storage.outbox.path"
        const val IMAGES_SETTING_KEY = "storage.images.path"
    }

}
