/*
 * Once the application is ready, asks the mode service every minute to clear a migration expiry
 * that has passed.
 */
package com.quavera.migration

import java.time.Duration
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.context.event.EventListener
import org.springframework.scheduling.TaskScheduler
import org.springframework.stereotype.Component

@Component
class MigrationExpiryScheduler(
  private val mode: MigrationModeService,
  private val scheduler: TaskScheduler
) {
  @EventListener(ApplicationReadyEvent::class)
  fun start() {
    // A fixed delay counts from the end of each run, so runs never overlap, and a passed expiry
    // may stay stored for about a minute.
    scheduler.scheduleWithFixedDelay({ mode.expire() }, Duration.ofMinutes(1))
  }
}
