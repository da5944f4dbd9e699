package com.quavera.pairing

import com.quavera.sync.ApiErrorResponse
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.RestControllerAdvice

/**
 * Scoped to the two pairing controllers, so these mappings leave other controllers' errors
 * untouched.
 */
@RestControllerAdvice(assignableTypes = [PairingApiController::class, AdminPairingController::class])
class PairingExceptionHandler {
    /**
     * Every policy rejection becomes a 400 carrying its machine-readable code. A fallback text is
     * used when the message is null.
     */
    @ExceptionHandler(PairingRequestException::class)
    fun handleInvalid(ex: PairingRequestException): ResponseEntity<ApiErrorResponse> = ResponseEntity.badRequest().body(
        ApiErrorResponse(
            error = ex.code,
            message = ex.message ?: "Invalid pairing request",
        ),
    )

    @ExceptionHandler(PairingRequestNotFoundException::class)
    fun handleNotFound(ex: PairingRequestNotFoundException): ResponseEntity<ApiErrorResponse> = ResponseEntity
        .status(HttpStatus.NOT_FOUND)
        .body(
            ApiErrorResponse(
                error = ex.code,
                message = ex.message ?: "Not found",
            ),
        )

    /**
     * Missing devices and missing requests both give 404, each with its own code.
     */
    @ExceptionHandler(PairedDeviceNotFoundException::class)
    fun handleDeviceNotFound(ex: PairedDeviceNotFoundException): ResponseEntity<ApiErrorResponse> = ResponseEntity
        .status(HttpStatus.NOT_FOUND)
        .body(
            ApiErrorResponse(
                error = ex.code,
                message = ex.message ?: "Not found",
            ),
        )
}
