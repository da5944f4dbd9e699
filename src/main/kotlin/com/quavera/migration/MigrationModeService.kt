/*
 * Keeps migration mode as one expiry timestamp in row id 1 of legacy_migration_mode, and the mode
 * counts as active while that instant is still in the future. enable sets the expiry to now plus
 * an allowed number of hours, disable clears it, and expire, called periodically, clears it once
 * it has passed. Each real change is written to the activity log.
 */
package com.quavera.migration

import com.quavera.activity.ActivityLogService
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.slf4j.LoggerFactory
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class MigrationModeService(
  private val jdbc: JdbcTemplate,
  private val activity: ActivityLogService
) {
  companion object { private val logger = LoggerFactory.getLogger(MigrationModeService::class.java) }

  fun status(): MigrationMode {
    // The expiry is stored as an ISO-8601 string, and a missing row or null column gives null,
    // which is reported as inactive.
    val expires = jdbc.query("select expires_at from legacy_migration_mode where id = 1") { rs, _ -> rs.getString(1)?.let { Instant.parse(it) } }.firstOrNull()
    return MigrationMode(expires?.isAfter(Instant.now()) == true, expires)
  }

  @Transactional fun enable(hours: Int, actor: String) {
    // Only 1, 8, 24 or 72 hours are accepted, and any other value throws IllegalArgumentException
    // before anything is written.
    require(hours in listOf(1, 8, 24, 72)) { "Invalid migration duration" }
    val expires = Instant.now().plus(hours.toLong(), ChronoUnit.HOURS)
    jdbc.update("update legacy_migration_mode set expires_at = ?, enabled_by = ? where id = 1", expires.toString(), actor)
    activity.info(logger, null, "migration.enabled", actor, expires)
  }

  @Transactional fun disable(actor: String) {
    // The not-null condition turns repeated disables into no-ops, so only an actual change is
    // logged.
    if (jdbc.update("update legacy_migration_mode set expires_at = null where id = 1 and expires_at is not null") > 0)
      activity.info(logger, null, "migration.disabled", actor)
  }

  @Transactional fun expire() {
    val currentExpiry = status().expiresAt ?: return
    // An expiry still in the future means the mode is active, so nothing is cleared yet.
    if (currentExpiry.isAfter(Instant.now())) return
    // Only clear the expiry that was read, so a concurrent re-enable is kept
    if (jdbc.update("update legacy_migration_mode set expires_at = null where id = 1 and expires_at = ?", currentExpiry.toString()) > 0)
      activity.info(logger, null, "migration.expired")
  }
}
