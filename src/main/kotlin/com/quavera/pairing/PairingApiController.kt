/*
 * Exposes pairing requests over HTTP under /api/v1/pairing and hands each call straight to
 * PairingService, with no checks or mapping of its own. Whatever the service returns or throws
 * passes through unchanged.
 */
package com.quavera.pairing

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.ResponseStatus
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/v1/pairing")
class PairingApiController(
    private val pairingService: PairingService,
) {
    /**
     * Answers 201 Created instead of the default success status, because this call creates a new
     * request.
     */
    @PostMapping("/requests")
    @ResponseStatus(HttpStatus.CREATED)
    fun createPairingRequest(
        @RequestBody request: CreatePairingRequest,
    ): CreatePairingResponse = pairingService.createPairingRequest(request)

    @GetMapping("/requests/{requestId}")
    fun getPairingRequest(
        @PathVariable requestId: String,
    ): PairingRequestResponse = pairingService.getPairingRequest(requestId)

    /**
     * The request to claim is chosen by the path id, while the body carries the claim details.
     */
    @PostMapping("/requests/{requestId}/claim")
    fun claimPairingRequest(
        @PathVariable requestId: String,
        @RequestBody request: ClaimPairingRequest,
    ): PairingRequestResponse = pairingService.claimPairingRequest(requestId, request)
}
