/*
 * Binds the quavera.storage settings to four directory path strings and turns each into an
 * absolute, normalized Path on every read. Relative defaults resolve against the process working
 * directory.
 */
package com.quavera.config

import java.nio.file.Path

import org.springframework.boot.context.properties.ConfigurationProperties

@ConfigurationProperties(prefix = "quavera.storage")
class StorageProperties {
    var inboxPath: String = "data/inbox"
    var outboxPath: String = "data/outbox"
    var cachePath: String = "data/cache"
    var diagnosticsPath: String = "data/diagnostics"

    val inboxDirectory: Path get() =
        asDirectory(inboxPath)

    val outboxDirectory: Path get() =
        asDirectory(outboxPath)

    val cacheDirectory: Path get() =
        asDirectory(cachePath)

    val diagnosticsDirectory: Path get() =
        asDirectory(diagnosticsPath)

    /**
     * Nothing is created or checked on disk, so a missing directory only shows up when something
     * uses the returned Path.
     */
    private fun asDirectory(directory: String): Path =
        Path.of(directory).toAbsolutePath().normalize()
}
