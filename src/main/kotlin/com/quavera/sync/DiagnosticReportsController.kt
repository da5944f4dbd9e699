/*
 * Stores plain-text diagnostic reports posted by a sync device, taking the device from the
 * authenticatedSyncDevice request attribute, which must be set before this handler runs. Each
 * upload is saved, then logged, then answered with 201 Created.
 */
package com.quavera.sync

import com.quavera.activity.ActivityLogService
import com.quavera.auth.AuthenticatedSyncDevice
import com.quavera.storage.DiagnosticReportService
import org.slf4j.LoggerFactory
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestAttribute
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/v1/diagnostics/reports")
class DiagnosticReportsController(
    private val reports: DiagnosticReportService,
    private val activityLog: ActivityLogService
) {
    private companion object {
        val logger = LoggerFactory.getLogger(DiagnosticReportsController::class.java)
    }

    // Saves one client diagnostic report uploaded as plain text.
    @PostMapping(consumes = [MediaType.TEXT_PLAIN_VALUE])
    fun upload(
        @RequestBody body: ByteArray,
        @RequestAttribute("authenticatedSyncDevice")
        device: AuthenticatedSyncDevice
    ): ResponseEntity<DiagnosticReportResponse> {
        // The body is passed on as raw bytes with no decoding, together with the device's id and
        // sync name.
        val saved = reports.save(
            device.deviceId,
            device.syncName,
            body
        )
        // This runs only after save returns, so a failed save logs nothing; the new report id and
        // its byte size are the entry's details.
        activityLog.info(
            logger,
            device.syncName,
            "sync.diagnostics.received",
            saved.id,
            saved.sizeBytes
        )
        // The receipt time sent back is the stored record's createdAt, not a time taken in this
        // method.
        return ResponseEntity.status(HttpStatus.CREATED).body(
            DiagnosticReportResponse(
                reportId = saved.id,
                receivedAt = saved.createdAt
            )
        )
    }
}
