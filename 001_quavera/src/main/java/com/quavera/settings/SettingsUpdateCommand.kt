package com.quavera.settings

/**
 * Missing fields bind as empty strings. Whether an empty path is accepted is left to
 * normalizeRequiredDirectory.
 */
data class SettingsUpdateCommand(
    val inboxDirectory: String = "",
    val outboxDirectory: String = "",
)
