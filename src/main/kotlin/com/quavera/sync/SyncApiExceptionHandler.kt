/*
 * Turns exceptions thrown by the listed sync controllers into JSON error responses carrying an
 * error code and a message. Every handler except the diagnostic-report one writes an activity-log
 * entry tagged with the device's sync name. That name is read from the request attribute and falls
 * back to "-". Client errors (400, 404, 413) pass the exception message through, or a default when
 * it is null. IOException and SQLException become a fixed 500 body, so their details appear only
 * in the log.
 */
package com.quavera.sync

import com.quavera.activity.ActivityLogService
import com.quavera.auth.AuthenticatedSyncDevice
import com.quavera.storage.DiagnosticReportTooLargeException
import jakarta.servlet.http.HttpServletRequest
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.RestControllerAdvice
import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.sql.SQLException

/**
 * assignableTypes limits this advice to these controllers, so exceptions thrown by other
 * controllers are not handled here.
 */
@RestControllerAdvice(assignableTypes = [
    DocumentsController::class,
    FilesController::class,
    TablesController::class,
    ProductImagesController::class,
    DiagnosticReportsController::class,
])
class SyncApiExceptionHandler(private val activityLog: ActivityLogService) {
    /**
     * Unlike the other handlers, this one writes no activity-log entry. It returns 413 with the
     * exception message, or the default text when the message is null.
     */
    @ExceptionHandler(DiagnosticReportTooLargeException::class)
    fun handleDiagnosticReportTooLarge(ex: DiagnosticReportTooLargeException): ResponseEntity<ApiErrorResponse> =
        ResponseEntity.status(HttpStatus.CONTENT_TOO_LARGE)
            .body(ApiErrorResponse("DIAGNOSTIC_REPORT_TOO_LARGE", ex.message ?: "Diagnostic report exceeds 2 MiB"))

    @ExceptionHandler(ProductImageTooLargeException::class)
    fun handleProductImageTooLarge(
        ex: ProductImageTooLargeException,
        request: HttpServletRequest,
    ): ResponseEntity<ApiErrorResponse> {
        // The log entry records the file name, the size and the stack trace, which the response
        // body does not carry.
        activityLog.error(logger, syncName(request), "sync.product_image.too_large", ex.fileName, ex.size, throwable = ex)
        return ResponseEntity.status(HttpStatus.CONTENT_TOO_LARGE)
            .body(ApiErrorResponse("PRODUCT_IMAGE_TOO_LARGE", ex.message ?: "Product image exceeds 8 MiB"))
    }

    @ExceptionHandler(InvalidSyncRequestException::class)
    fun handleInvalid(
        ex: InvalidSyncRequestException,
        request: HttpServletRequest,
    ): ResponseEntity<ApiErrorResponse> {
        // orEmpty logs a null message as an empty string. The response below still substitutes
        // "Invalid request".
        activityLog.warn(
            logger,
            syncName(request),
            "sync.invalid_request",
            request.method,
            request.requestURI,
            ex.code,
            ex.message.orEmpty(),
        )
        return ResponseEntity.badRequest().body(ApiErrorResponse(ex.code, ex.message ?: "Invalid request"))
    }

    @ExceptionHandler(OutboxFileNotFoundException::class)
    fun handleNotFound(
        ex: OutboxFileNotFoundException,
        request: HttpServletRequest,
    ): ResponseEntity<ApiErrorResponse> {
        // This is logged at warn level without a stack trace. The 404 body reuses the exception's
        // own code.
        activityLog.warn(
            logger,
            syncName(request),
            "sync.resource_not_found",
            request.method,
            request.requestURI,
            ex.message.orEmpty(),
        )
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
            .body(ApiErrorResponse(ex.code, ex.message ?: "Not found"))
    }

    /**
     * Spring picks the handler whose declared type is closest to the thrown exception, so a more
     * specific type mapped above takes precedence over this one.
     */
    @ExceptionHandler(IOException::class, SQLException::class)
    fun handleServerError(ex: Exception, request: HttpServletRequest): ResponseEntity<ApiErrorResponse> {
        activityLog.error(
            logger,
            syncName(request),
            "sync.request_failed",
            request.method,
            request.requestURI,
            ex.javaClass.simpleName,
            throwable = ex,
        )
        // The body is constant, so no exception class or message reaches the client. They exist
        // only in the error log entry above.
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
            .body(ApiErrorResponse("SYNC_SERVER_ERROR", "Server error"))
    }

    /**
     * The safe cast yields null both when the attribute is missing and when it holds another type.
     * This covers requests that fail before a device is attached.
     */
    private fun syncDevice(request: HttpServletRequest): AuthenticatedSyncDevice? =
        request.getAttribute("authenticatedSyncDevice") as? AuthenticatedSyncDevice

    private fun syncName(request: HttpServletRequest): String =
        syncDevice(request)?.syncName ?: "-"

    private companion object {
        val logger: Logger = LoggerFactory.getLogger(SyncApiExceptionHandler::class.java)
    }
}

// Percent-encodes spaces as %20 instead of the form-style '+'.
fun String.urlEncode(): String =
    URLEncoder.encode(this, StandardCharsets.UTF_8).replace("+", "%20")
