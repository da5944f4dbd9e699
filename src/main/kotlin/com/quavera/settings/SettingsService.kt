/*
 * Keeps the storage directory settings as key/value rows in the app_settings table. Before every
 * read or update it inserts any of the three default rows that are missing. Reads list those three
 * keys first, in a fixed order. Updates normalize the inbox, outbox and optional images
 * directories through the routing service and write all three in one transaction.
 */
package com.quavera.settings

import com.quavera.config.StorageProperties
import com.quavera.storage.StorageRoutingService
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class SettingsService(
    private val jdbcTemplate: JdbcTemplate,
    private val storageProperties: StorageProperties,
    private val storageRoutingService: StorageRoutingService,
) {
    /**
     * Built once when the service is constructed. Inbox and outbox take their values from the
     * configured directories, and the images path starts empty.
     */
    private val defaultSettings = listOf(
        AppSetting(
            key = "storage.inbox.path",
            value = storageProperties.inboxDirectory.toString(),
            label = "Default inbox directory",
            description = "Default directory for documents and files uploaded by clients.",
        ),
        AppSetting(
            key = "storage.outbox.path",
            value = storageProperties.outboxDirectory.toString(),
            label = "Default outbox directory",
            description = "Default directory for outbound files and table XML sources.",
        ),
        AppSetting(
            key = "storage.images.path",
            value = "",
            label = "Product images directory",
            description = "Leave blank to use the images subdirectory of the default outbox directory.",
        ),
    )

    /**
     * The case expression ranks inbox 1, outbox 2 and images 3, and every other key 100. Keys with
     * the same rank are then sorted by name, so an extra key "a.x" lands after the images path.
     */
    fun getSettings(): List<AppSetting> {
        // Seeding first means the query always returns at least the three default keys.
        ensureDefaults()
        return jdbcTemplate.query(
            """
            select key, value, label, description
            from app_settings
            order by case key
                when 'storage.inbox.path' then 1
                when 'storage.outbox.path' then 2
                when 'storage.images.path' then 3
                else 100
            end, key
            """.trimIndent(),
            { rs, _ ->
                AppSetting(
                    key = rs.getString("key"),
                    value = rs.getString("value"),
                    label = rs.getString("label"),
                    description = rs.getString("description"),
                )
            },
        )
    }

    /**
     * Each call reseeds and reloads every row. A key that is absent yields "", the same as a blank
     * value.
     */
    fun getValue(key: String): String = getSettings().firstOrNull { it.key == key }?.value ?: ""

    @Transactional
    fun updateSettings(command: SettingsUpdateCommand) {
        // The statements below only update rows that already exist, so without seeding a missing
        // key would change zero rows and no error would be raised.
        ensureDefaults()
        val inbox = storageRoutingService.normalizeRequiredDirectory(command.inboxDirectory)
        val outbox = storageRoutingService.normalizeRequiredDirectory(command.outboxDirectory)
        // Blank or whitespace-only input such as "  " is stored as "" without normalizing. Any
        // other value is trimmed and then normalized, while inbox and outbox are passed to the
        // normalizer untrimmed.
        val images = command.imagesDirectory.trim().ifBlank { null }
            ?.let { storageRoutingService.normalizeRequiredDirectory(it) }
            ?: ""

        val updates = mapOf(
            "storage.inbox.path" to inbox,
            "storage.outbox.path" to outbox,
            "storage.images.path" to images,
        )

        // Only the value and updated_at change, and label and description are kept. The returned
        // row counts are not checked.
        updates.forEach { (key, value) ->
            jdbcTemplate.update(
                """
                update app_settings
                set value = ?, updated_at = current_timestamp
                where key = ?
                """.trimIndent(),
                value,
                key,
            )
        }
    }

    /**
     * On a key conflict the insert does nothing, so values that are already stored, including
     * edited ones, are never replaced by the defaults.
     */
    private fun ensureDefaults() {
        defaultSettings.forEach { setting ->
            jdbcTemplate.update(
                """
                insert into app_settings(key, value, label, description)
                values (?, ?, ?, ?)
                on conflict(key) do nothing
                """.trimIndent(),
                setting.key,
                setting.value,
                setting.label,
                setting.description,
            )
        }
    }
}
