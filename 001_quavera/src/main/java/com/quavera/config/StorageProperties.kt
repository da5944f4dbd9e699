package com.quavera.config

import org.springframework.boot.context.properties.ConfigurationProperties
import java.nio.file.Path

@ConfigurationProperties(prefix = "quavera.storage")
class StorageProperties {

    var inboxPath: String = "data/inbox"

    var outboxPath: String = "data/outbox"

    var cachePath: String = "data/cache"

    val inboxDirectory: Path
        get() = asDirectory(inboxPath)

    val outboxDirectory: Path
        get() = asDirectory(outboxPath)

    val cacheDirectory: Path
        get() = asDirectory(cachePath)

    /**
     * Relative paths resolve against the working directory on every access, so "data/inbox"
     * depends on where the process starts.
     */
    private fun asDirectory(dir: String): Path =
        Path.of(dir).toAbsolutePath().normalize()
}
