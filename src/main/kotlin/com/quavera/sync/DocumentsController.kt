/*
 * Exposes a POST endpoint that stores a client document for an authenticated sync device and
 * answers 201 Created with the storage result. The device comes from the authenticatedSyncDevice
 * request attribute, which must be set before this handler runs. Its syncName goes both to storage
 * and to the activity log.
 */
package com.quavera.sync

import com.quavera.activity.ActivityLogService
import com.quavera.auth.AuthenticatedSyncDevice
import io.swagger.v3.oas.annotations.Operation
import io.swagger.v3.oas.annotations.tags.Tag
import org.slf4j.LoggerFactory
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestAttribute
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/v1/documents")
@Tag(name = "Documents", description = "Client document uploads")
class DocumentsController(
    private val syncStorageService: SyncStorageService,
    private val activityLog: ActivityLogService
) {
    private companion object {
        private val logger = LoggerFactory.getLogger(DocumentsController::class.java)
    }

    @PostMapping
    @Operation(summary = "Upload a client document into inbox")
    fun uploadDocument(
        @RequestBody request: SyncDocumentRequest,
        @RequestAttribute("authenticatedSyncDevice") device: AuthenticatedSyncDevice
    ): ResponseEntity<SyncUploadResponse> {
        val response = syncStorageService.saveDocument(request, device.syncName)
        // Logged only after saveDocument returns, so a failed save leaves no uploaded entry here;
        // the entry records the document type and the stored name.
        activityLog.info(logger, device.syncName, "sync.document.uploaded", request.documentType, response.name)
        return ResponseEntity.status(HttpStatus.CREATED).body(response)
    }
}
