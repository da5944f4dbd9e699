/*
 * Serves product images and their thumbnails to sync devices over HTTP GET, with support for
 * conditional requests. Each handler opens the file by code, logs an activity entry with the
 * requesting device's sync name and the file name, then compares the client's If-None-Match header
 * with the image ETag. On a match it closes the opened stream and answers 304 with only the ETag.
 * Otherwise it returns 200 with the file's download headers and streams the content. The device is
 * read from the authenticatedSyncDevice request attribute.
 */
package com.quavera.sync

import com.quavera.activity.ActivityLogService
import com.quavera.auth.AuthenticatedSyncDevice
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestAttribute
import org.springframework.web.bind.annotation.RequestHeader
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody

@RestController
@RequestMapping("/api/v1/product-images")
class ProductImagesController(
    private val images: ProductImageService,
    private val activityLog: ActivityLogService,
) {
    @GetMapping("/{code}")
    fun getImage(
        @PathVariable code: String,
        @RequestAttribute("authenticatedSyncDevice") device: AuthenticatedSyncDevice,
        @RequestHeader(value = HttpHeaders.IF_NONE_MATCH, required = false) ifNoneMatch: String?,
    ): ResponseEntity<StreamingResponseBody> {
        // The file is opened before logging and before the ETag check, so each return path below
        // must either close its stream or hand it to the response body.
        val image = images.openByCode(code)
        activityLog.info(logger, device.syncName, "sync.product_image.requested", image.file.name)
        // This is an exact string comparison: a weak validator such as W/"abc" or a list such as
        // "a", "b" never matches, so those clients get a full 200.
        if (ifNoneMatch == image.etag) {
            // No body is written on a 304, so the body lambda that would close the stream never
            // runs. The stream is closed here instead.
            image.file.inputStream.close()
            return ResponseEntity.status(HttpStatus.NOT_MODIFIED).eTag(image.etag).build()
        }
        return ResponseEntity.ok()
            .headers(image.file.downloadHeaders())
            .eTag(image.etag)
            .body(StreamingResponseBody { output -> image.file.inputStream.use { it.copyTo(output) } })
    }

    @GetMapping("/{code}/thumbnail")
    fun getThumbnail(
        @PathVariable code: String,
        @RequestAttribute("authenticatedSyncDevice") device: AuthenticatedSyncDevice,
        @RequestHeader(value = HttpHeaders.IF_NONE_MATCH, required = false) ifNoneMatch: String?,
    ): ResponseEntity<StreamingResponseBody> {
        // This follows the same flow as getImage but opens the thumbnail. It logs the same event
        // name, so only the file name tells the two requests apart in the log.
        val image = images.openThumbnailByCode(code)
        activityLog.info(logger, device.syncName, "sync.product_image.requested", image.file.name)
        if (ifNoneMatch == image.etag) {
            image.file.inputStream.close()
            return ResponseEntity.status(HttpStatus.NOT_MODIFIED).eTag(image.etag).build()
        }
        return ResponseEntity.ok()
            .headers(image.file.downloadHeaders())
            .eTag(image.etag)
            .body(StreamingResponseBody { output -> image.file.inputStream.use { it.copyTo(output) } })
    }

    private companion object {
        val logger: Logger = LoggerFactory.getLogger(ProductImagesController::class.java)
    }
}
