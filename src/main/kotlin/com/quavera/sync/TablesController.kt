/*
 * Serves the generated table databases of the authenticated sync device over REST. It lists them
 * and streams one as a download, writing each outcome to the activity log under the device's sync
 * name. The device is read from a request attribute, and every lookup is delegated to
 * TableDatabaseService, scoped by that sync name.
 */
package com.quavera.sync

import com.quavera.activity.ActivityLogService
import com.quavera.auth.AuthenticatedSyncDevice
import io.swagger.v3.oas.annotations.Operation
import io.swagger.v3.oas.annotations.tags.Tag
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestAttribute
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody

@RestController
@RequestMapping("/api/v1/tables")
@Tag(name = "Tables", description = "Generated SQLite table downloads")
class TablesController(
    private val tableDatabaseService: TableDatabaseService,
    private val activityLog: ActivityLogService,
) {
    /**
     * Settlement tables are left out unless includeSettlements=true is sent, and the log entry
     * records how many entries were returned.
     */
    @GetMapping
    @Operation(summary = "List available generated table databases")
    fun listTables(
        @RequestAttribute("authenticatedSyncDevice") device: AuthenticatedSyncDevice,
        @RequestParam(defaultValue = "false") includeSettlements: Boolean,
    ): List<OutboxTableResponse> = tableDatabaseService.listTables(device.syncName, includeSettlements).also {
        activityLog.info(logger, device.syncName, "sync.tables.listed", it.size)
    }

    @GetMapping("/{name}")
    @Operation(summary = "Download generated SQLite database for table XML")
    fun downloadTable(
        @PathVariable name: String,
        @RequestAttribute("authenticatedSyncDevice") device: AuthenticatedSyncDevice,
    ): ResponseEntity<StreamingResponseBody> {
        // Opening happens before the response is built, so any exception from opening surfaces
        // before headers or body are produced.
        val file = tableDatabaseService.openTableDatabase(name, device.syncName)
        // The body runs later, when the response is written. The success entry is logged only
        // after the whole stream has been copied, and a failure is logged and then rethrown.
        val body = StreamingResponseBody { output ->
            try {
                file.inputStream.use { it.copyTo(output) }
                activityLog.info(logger, device.syncName, "sync.table.downloaded", name, file.name)
            } catch (error: Exception) {
                activityLog.error(logger, device.syncName, "sync.table.download.failed", name, throwable = error)
                throw error
            }
        }
        return ResponseEntity.ok()
            .headers(file.downloadHeaders())
            .body(body)
    }

    private companion object {
        val logger: Logger = LoggerFactory.getLogger(TablesController::class.java)
    }
}
