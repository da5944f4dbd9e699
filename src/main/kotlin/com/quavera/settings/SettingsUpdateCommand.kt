/*
 * Holds the submitted inbox, outbox and images directories, each empty by default.
 */
package com.quavera.settings

data class SettingsUpdateCommand(
    val inboxDirectory: String = "",
    val outboxDirectory: String = "",
    val imagesDirectory: String = "",
)
