/*
 * Turns exceptions thrown by the pairing and admin pairing controllers into ApiErrorResponse
 * bodies with matching HTTP statuses. Invalid pairing requests become 400 and are logged as
 * warnings with their code. The two not-found exceptions become 404 without logging. Unreadable
 * bodies and missing parameters become a generic 400, and anything else is logged as an error and
 * returns 500.
 */
package com.quavera.pairing

import com.quavera.activity.ActivityLogService
import com.quavera.sync.ApiErrorResponse
import org.slf4j.LoggerFactory
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.http.converter.HttpMessageNotReadableException
import org.springframework.web.bind.MissingServletRequestParameterException
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.RestControllerAdvice

@RestControllerAdvice(assignableTypes = [PairingApiController::class, AdminPairingController::class])
class PairingExceptionHandler(
    private val activity: ActivityLogService
) {
    @ExceptionHandler(PairingRequestException::class)
    fun handleInvalid(ex: PairingRequestException): ResponseEntity<ApiErrorResponse> {
        // Only the error code goes to the activity log, not the message sent back to the client.
        activity.warn(logger, null, "pairing.failed", ex.code)
        return ResponseEntity.badRequest().body(ApiErrorResponse(ex.code, ex.message ?: "Invalid pairing request"))
    }

    @ExceptionHandler(PairingRequestNotFoundException::class)
    fun handleNotFound(ex: PairingRequestNotFoundException): ResponseEntity<ApiErrorResponse> =
        ResponseEntity.status(HttpStatus.NOT_FOUND).body(ApiErrorResponse(ex.code, ex.message ?: "Not found"))

    @ExceptionHandler(PairedDeviceNotFoundException::class)
    fun handleDeviceNotFound(ex: PairedDeviceNotFoundException): ResponseEntity<ApiErrorResponse> =
        ResponseEntity.status(HttpStatus.NOT_FOUND).body(ApiErrorResponse(ex.code, ex.message ?: "Not found"))

    /**
     * Spring prefers the most specific matching handler, so the pairing exceptions above never
     * reach this catch-all; request-parsing errors are answered as client faults and not logged.
     */
    @ExceptionHandler(Exception::class)
    fun handleUnexpected(ex: Exception): ResponseEntity<ApiErrorResponse> = when (ex) {
        is HttpMessageNotReadableException,
        is MissingServletRequestParameterException ->
            ResponseEntity.badRequest().body(ApiErrorResponse("PAIRING_REQUEST_INVALID", "Invalid pairing request"))
        else -> {
            // The exception itself goes to the activity log, while the client gets a fixed message
            // revealing none of its details.
            activity.error(logger, null, "pairing.error", throwable = ex)
            ResponseEntity.internalServerError()
                .body(ApiErrorResponse("PAIRING_INTERNAL_ERROR", "Internal pairing error"))
        }
    }

    private companion object {
        val logger = LoggerFactory.getLogger(PairingExceptionHandler::class.java)
    }
}
