/*
 * Takes a document upload from an authenticated sync device, read from the authenticatedSyncDevice
 * request attribute. The request goes to SyncStorageService under the device's sync name, the
 * result is written to the activity log, and the service's response is returned unchanged with 201
 * Created.
 */
package com.quavera.sync

import com.quavera.activity.ActivityLogService
import com.quavera.auth.AuthenticatedSyncDevice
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
@RequestMapping("/api/v2/documents")
@Tag(name = "Documents v2", description = "Universal client document uploads")
class DocumentsV2Controller(
    private val syncStorageService: SyncStorageService,
    private val activityLog: ActivityLogService
) {
    private companion object {
        val logger = LoggerFactory.getLogger(DocumentsV2Controller::class.java)
    }

    @PostMapping
    fun uploadDocument(
        @RequestBody request: SyncDocumentV2Request,
        @RequestAttribute("authenticatedSyncDevice")
        device: AuthenticatedSyncDevice
    ): ResponseEntity<SyncDocumentV2Response> {
        // The sync name is taken from the authenticated device.
        val response = syncStorageService.saveDocumentV2(
            request,
            device.syncName
        )
        // This is logged only after a successful save; the entry pairs the request's document type
        // with the legacy file name the service produced.
        activityLog.info(
            logger,
            device.syncName,
            "sync.document.uploaded",
            request.documentType,
            response.legacyFileName
        )
        return ResponseEntity.status(HttpStatus.CREATED).body(response)
    }
}
