/*
 * Records an "application.started" activity event with the application name and build version once
 * Spring Boot reports that the application is ready.
 */
package com.quavera.activity

import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.boot.info.BuildProperties
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Component
import java.util.Optional

@Component
class ApplicationStartupActivityLogger(
    private val activityLog: ActivityLogService,
    private val buildProperties: Optional<BuildProperties>,
    @Value("\${spring.application.name}") private val applicationName: String
) {
    @EventListener(ApplicationReadyEvent::class)
    fun onApplicationReady() {
        // The Optional is empty when no BuildProperties bean exists, and the version then reads
        // "dev".
        val version = buildProperties.orElse(null)?.version ?: "dev"
        // The null sync name shows as "-" in the log line, and the name and version become message
        // arguments {0} and {1}.
        activityLog.info(logger, null, "application.started", applicationName, version)
    }

    private companion object {
        private val logger = LoggerFactory.getLogger(ApplicationStartupActivityLogger::class.java)
    }
}
