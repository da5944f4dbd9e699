package com.quavera.sync

import com.quavera.activity.ActivityLogService
import com.quavera.auth.AuthenticatedSyncDevice
import jakarta.servlet.http.HttpServletRequest
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.RestControllerAdvice
import java.io.IOException
import java.sql.SQLException

/**
 * Applies only to these three sync controllers, so errors from other controllers are not handled
 * here.
 */
@RestControllerAdvice(
    assignableTypes = [
        DocumentsController::class,
        FilesController::class,
        TablesController::class,
    ],
)
class SyncApiExceptionHandler(
    private val activityLog: ActivityLogService,
) {
    @ExceptionHandler(InvalidSyncRequestException::class)
    fun handleInvalid(
        ex: InvalidSyncRequestException,
        request: HttpServletRequest,
    ): ResponseEntity<ApiErrorResponse> {
        activityLog.warn(
            logger,
            request.syncName(),
            "sync.invalid_request",
            request.method,
            request.requestURI,
            ex.code,
            ex.message.orEmpty(),
        )
        // A missing message is logged as empty, but the client still gets "Invalid request".
        return ResponseEntity.badRequest().body(ApiErrorResponse(ex.code, ex.message ?: "Invalid request"))
    }

    @ExceptionHandler(OutboxFileNotFoundException::class)
    fun handleNotFound(
        ex: OutboxFileNotFoundException,
        request: HttpServletRequest,
    ): ResponseEntity<ApiErrorResponse> {
        activityLog.warn(
            logger,
            request.syncName(),
            "sync.resource_not_found",
            request.method,
            request.requestURI,
            ex.message.orEmpty(),
        )
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
            .body(ApiErrorResponse(ex.code, ex.message ?: "Not found"))
    }

    /**
     * The log keeps the exception class and cause, while the client only gets a fixed code and
     * message.
     */
    @ExceptionHandler(IOException::class, SQLException::class)
    fun handleServerError(
        ex: Exception,
        request: HttpServletRequest,
    ): ResponseEntity<ApiErrorResponse> {
        activityLog.error(
            logger,
            request.syncName(),
            "sync.request_failed",
            request.method,
            request.requestURI,
            ex.javaClass.simpleName,
            cause = ex,
        )
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
            .body(ApiErrorResponse("SYNC_SERVER_ERROR", "Server error"))
    }

    /**
     * A missing or wrongly typed attribute gives null rather than throwing.
     */
    private fun HttpServletRequest.syncDevice(): AuthenticatedSyncDevice? =
        getAttribute("authenticatedSyncDevice") as? AuthenticatedSyncDevice

    /**
     * "-" fills the log field when no authenticated device is attached.
     */
    private fun HttpServletRequest.syncName(): String = syncDevice()?.syncName ?: "-"

    private companion object {
        val logger: Logger = LoggerFactory.getLogger(SyncApiExceptionHandler::class.java)
    }
}
