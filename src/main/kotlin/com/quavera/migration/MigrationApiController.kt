/*
 * Accepts POSTed legacy migration requests, checks a per-address attempt counter that resets each
 * minute, then passes the body to LegacyMigrationService and returns its result marked not to be
 * cached. Pairing failures become 409 or 400 error bodies, while any other exception is logged and
 * rethrown. The attempts map is shared by all requests and is read and changed only inside the
 * synchronized allow.
 */
package com.quavera.migration

import com.quavera.activity.ActivityLogService
import com.quavera.pairing.PairingRequestException
import com.quavera.sync.ApiErrorResponse
import jakarta.servlet.http.HttpServletRequest
import java.time.Instant
import org.slf4j.LoggerFactory
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RestController

@RestController
class MigrationApiController(
  private val service: LegacyMigrationService,
  private val activity: ActivityLogService
) {
  companion object { private val logger = LoggerFactory.getLogger(MigrationApiController::class.java) }

  private val attempts = LinkedHashMap<String, Pair<Long, Int>>()

  @PostMapping("/api/v1/pairing/migrations")
  fun migrate(@RequestBody body: MigrationRequest, request: HttpServletRequest): ResponseEntity<*> {
    // Attempts are counted by the connection's remote address as the servlet container reports it.
    val key = request.remoteAddr
    if (!allow(key)) {
      return ResponseEntity.status(429)
        .header("Retry-After", "60")
        .body(ApiErrorResponse("MIGRATION_RATE_LIMITED", "Too many migration attempts"))
    }
    return try {
      ResponseEntity.ok()
        .header("Cache-Control", "no-store")
        .body(service.migrate(body))
    } catch (ex: PairingRequestException) {
      // Only log the sync name when it is a plain identifier
      if (ex.code != "MIGRATION_DISABLED") activity.warn(logger, body.legacySyncName.takeIf { Regex("[A-Za-z0-9._-]{1,64}").matches(it) }, "migration.failed", ex.code)
      // Disabled or already completed migrations are state conflicts (409), and every other
      // pairing error code is treated as a bad request (400).
      val status = if (ex.code == "MIGRATION_DISABLED" || ex.code == "MIGRATION_ALREADY_COMPLETED") 409 else 400
      ResponseEntity.status(status).body(ApiErrorResponse(ex.code, ex.message ?: "Migration failed"))
    } catch (ex: Exception) {
      // Unexpected failures are logged without a sync name and rethrown, so the framework's own
      // error handling builds the response.
      activity.error(logger, null, "migration.error", throwable = ex)
      throw ex
    }
  }

  // At most 30 attempts per address per minute, tracking up to 4096 addresses
  @Synchronized private fun allow(key: String): Boolean {
    val minute = Instant.now().epochSecond / 60
    // Windows are whole epoch minutes, so any entry from an earlier minute is dropped: at second
    // 125 the minute is 2, and entries stamped with minute 1 are removed.
    attempts.entries.removeIf { it.value.first != minute }
    // When the map is full, new addresses are refused while addresses already in the map keep
    // counting.
    if (!attempts.containsKey(key) && attempts.size >= 4096) return false
    val current = attempts[key]
    val count = (current?.second ?: 0) + 1
    attempts[key] = minute to count
    // The count keeps rising past the limit, so the 31st and every later attempt in the same
    // minute is refused.
    return count <= 30
  }
}
