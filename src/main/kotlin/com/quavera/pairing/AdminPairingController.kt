/*
 * Exposes admin HTTP endpoints under /ui/api/pairing-requests that list pairing requests and
 * approve or reject one by id. Each handler passes its inputs straight to PairingService and
 * returns that service's result as the serialized response body, with no checks or state of its
 * own.
 */
package com.quavera.pairing

import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/ui/api/pairing-requests")
class AdminPairingController(private val pairingService: PairingService) {
    @GetMapping
    fun listPairingRequests(): List<AdminPairingRequestResponse> = pairingService.listPairingRequests()

    /**
     * The request id comes from the path, and the approval details are bound from the request
     * body.
     */
    @PostMapping("/{requestId}/approve")
    fun approvePairingRequest(@PathVariable requestId: String, @RequestBody request: ApprovePairingRequest): PairingRequestResponse =
        pairingService.approvePairingRequest(requestId, request)

    @PostMapping("/{requestId}/reject")
    fun rejectPairingRequest(@PathVariable requestId: String): PairingRequestResponse =
        pairingService.rejectPairingRequest(requestId)
}
