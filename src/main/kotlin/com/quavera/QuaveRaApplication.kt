/*
 * Boots the Spring application with configuration-properties scanning and scheduled tasks enabled,
 * first making sure the local data folder exists.
 */
package com.quavera

import java.nio.file.Files
import java.nio.file.Path
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.context.properties.ConfigurationPropertiesScan
import org.springframework.boot.runApplication
import org.springframework.scheduling.annotation.EnableScheduling

@SpringBootApplication
@ConfigurationPropertiesScan
@EnableScheduling
class QuaveRaApplication

/**
 * The relative path puts the folder under the process's working directory.
 */
fun main(args: Array<String>) {
    // The SQLite driver creates the database file but not its folder.
    Files.createDirectories(Path.of("data"))
    runApplication<QuaveRaApplication>(*args)
}
