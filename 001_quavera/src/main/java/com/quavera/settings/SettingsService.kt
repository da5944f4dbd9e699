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
     * Built once from StorageProperties. These are only inserted when the key is absent, so
     * changing the properties later never overwrites a stored value.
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
    )

    fun getSettings(): List<AppSetting> {
        // Runs on every read so the two default rows exist even on a fresh database. It is a no-op
        // once they are present.
        ensureDefaults()
        // Sorts the inbox path first and the outbox path second, then any other key
        // alphabetically.
        return jdbcTemplate.query(
            """
            select key, value, label, description
            from app_settings
            order by case key
                when 'storage.inbox.path' then 1
                when 'storage.outbox.path' then 2
                else 100
            end, key
            """.trimIndent(),
        ) { rs, _ ->
            AppSetting(
                key = rs.getString("key"),
                value = rs.getString("value"),
                label = rs.getString("label"),
                description = rs.getString("description"),
            )
        }
    }

    fun getValue(key: String): String {
        // An unknown key yields an empty string, never null. Each call re-runs the default inserts
        // and reads the whole table.
        return getSettings().firstOrNull { it.key == key }?.value.orEmpty()
    }

    @Transactional
    fun updateSettings(command: SettingsUpdateCommand) {
        // Guarantees both rows exist first. Otherwise the updates below would match zero rows and
        // change nothing without error.
        ensureDefaults()
        // Both paths are normalized before any write. If either call throws, no update has run
        // yet.
        val inboxDirectory = storageRoutingService.normalizeRequiredDirectory(command.inboxDirectory)
        val outboxDirectory = storageRoutingService.normalizeRequiredDirectory(command.outboxDirectory)
        mapOf(
            "storage.inbox.path" to inboxDirectory,
            "storage.outbox.path" to outboxDirectory,
        ).forEach { (key, value) ->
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
