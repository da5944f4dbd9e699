/*
 * Serves file endpoints for an authenticated sync device: multipart upload into storage, plus
 * listing, streaming download and deletion of outbox files. Every handler takes the device from
 * the authenticatedSyncDevice request attribute and passes its syncName to the storage service and
 * the activity log. An upload is hashed and checked against a client header before anything is
 * saved. A download opens the file first, then copies it inside a streaming body that writes bytes
 * after the handler has returned. Two file-level helpers compute the SHA-256 hex and build the
 * download headers.
 */
package com.quavera.sync

import com.quavera.activity.ActivityLogService
import com.quavera.auth.AuthenticatedSyncDevice
import io.swagger.v3.oas.annotations.Operation
import io.swagger.v3.oas.annotations.Parameter
import io.swagger.v3.oas.annotations.tags.Tag
import org.slf4j.LoggerFactory
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestAttribute
import org.springframework.web.bind.annotation.RequestHeader
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.multipart.MultipartFile
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody
import java.io.InputStream
import java.security.MessageDigest

@RestController
@RequestMapping("/api/v1/files")
@Tag(name = "Files", description = "Client file uploads and outbox downloads")
class FilesController(
    private val syncStorageService: SyncStorageService,
    private val activityLog: ActivityLogService
) {
    private companion object {
        private val logger = LoggerFactory.getLogger(FilesController::class.java)
    }

    @PostMapping(consumes = ["multipart/form-data"])
    @Operation(summary = "Upload a client file into inbox")
    fun uploadFile(
        @Parameter(description = "Uploaded file") @RequestParam file: MultipartFile,
        @Parameter(description = "Lowercase hex SHA-256 of uploaded file bytes")
        @RequestHeader("X-File-SHA256") fileSha256: String,
        @RequestAttribute("authenticatedSyncDevice") device: AuthenticatedSyncDevice
    ): ResponseEntity<SyncUploadResponse> {
        // The hashing stream is closed by use before saving, and saveFile receives the
        // MultipartFile itself rather than this stream.
        val actualSha256 = file.inputStream.use { it.sha256Hex() }
        // The comparison is exact and case-sensitive, so an uppercase hex header fails even for
        // matching bytes, and nothing is stored on a mismatch.
        if (actualSha256 != fileSha256) {
            throw InvalidSyncRequestException("file hash does not match", "SYNC_FILE_HASH_MISMATCH")
        }
        val response = syncStorageService.saveFile(file, device.syncName)
        activityLog.info(logger, device.syncName, "sync.file.uploaded", file.originalFilename.orEmpty(), response.name)
        return ResponseEntity.status(HttpStatus.CREATED).body(response)
    }

    @GetMapping
    @Operation(summary = "List outbox files")
    fun listFiles(@RequestAttribute("authenticatedSyncDevice") device: AuthenticatedSyncDevice): List<OutboxFileResponse> {
        val files = syncStorageService.listOutboxFiles(device.syncName)
        activityLog.info(logger, device.syncName, "sync.files.listed", files.size)
        // Names go to debug output only, while the info entry above records just the count.
        logger.debug("[{}] Outbox files: {}", device.syncName, files.map { it.name })
        return files
    }

    /**
     * The {*name} pattern captures the rest of the path including slashes and its leading slash,
     * e.g. /api/v1/files/a/b.pdf gives "/a/b.pdf".
     */
    @GetMapping("/{*name}")
    @Operation(summary = "Download one outbox file")
    fun downloadFile(
        @PathVariable name: String,
        @RequestAttribute("authenticatedSyncDevice") device: AuthenticatedSyncDevice
    ): ResponseEntity<StreamingResponseBody> {
        // Opening happens before the response is committed, so a failure here surfaces before any
        // header or byte is sent.
        val file = syncStorageService.openOutboxFile(name, device.syncName)
        val body = StreamingResponseBody { output ->
            try {
                // The stream is closed on success or failure, and the download is logged only
                // after the full copy completes.
                file.inputStream.use { it.copyTo(output) }
                activityLog.info(logger, device.syncName, "sync.file.downloaded", file.name)
            } catch (ex: Exception) {
                activityLog.error(logger, device.syncName, "sync.file.download.failed", file.name, throwable = ex)
                // Rethrown after logging so the failure still reaches the container, although the
                // status may already be committed.
                throw ex
            }
        }
        return ResponseEntity.ok()
            .headers(file.downloadHeaders())
            .body(body)
    }

    @DeleteMapping("/{*name}")
    @Operation(summary = "Delete one outbox file")
    fun deleteFile(
        @PathVariable name: String,
        @RequestAttribute("authenticatedSyncDevice") device: AuthenticatedSyncDevice
    ): ResponseEntity<Void> {
        syncStorageService.deleteOutboxFile(name, device.syncName)
        // Storage receives name with its leading slash; the slash is stripped only for the log
        // entry.
        activityLog.info(logger, device.syncName, "sync.file.deleted", name.removePrefix("/"))
        return ResponseEntity.noContent().build()
    }

}

/**
 * Reads in default-size chunks so large inputs are never held whole in memory; the stream is left
 * open for the caller to close.
 */
internal fun InputStream.sha256Hex(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
    }
    // Each byte becomes two lowercase hex digits, e.g. 0x0A gives "0a", so the result is 64
    // characters.
    return digest.digest().joinToString(separator = "") { "%02x".format(it) }
}

/**
 * Headers come from the file's own metadata. contentType must parse as a media type or
 * parseMediaType throws. size becomes Content-Length, and the name passes through urlEncode into a
 * UTF-8 filename* attachment parameter.
 */
fun OutboxFileContent.downloadHeaders(): HttpHeaders {
    val headers = HttpHeaders()
    headers.contentType = MediaType.parseMediaType(contentType)
    headers.contentLength = size
    headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename*=UTF-8''" + name.urlEncode())
    return headers
}
