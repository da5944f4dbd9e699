/*
 * Serves the signed order-settings password policy to a paired device. It takes the device from a
 * request attribute, loads that device's active secret, and has OrderSettingsPasswordService sign
 * the policy with that secret and the caller's nonce.
 */
package com.quavera.settings

import com.quavera.auth.AuthenticatedSyncDevice
import com.quavera.pairing.PairedDeviceRepository
import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestAttribute
import org.springframework.web.bind.annotation.RequestHeader
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.server.ResponseStatusException

@RestController
@RequestMapping("/api/v1/client-policy/order-settings")
class OrderSettingsPolicyController(
    private val passwords: OrderSettingsPasswordService,
    private val devices: PairedDeviceRepository,
) {
    @GetMapping
    fun policy(
        @RequestAttribute("authenticatedSyncDevice") device: AuthenticatedSyncDevice,
        @RequestHeader("X-Nonce") nonce: String,
    ): OrderSettingsPasswordPolicy {
        // A device without active credentials gets 401 instead of a policy. Spring rejects a
        // request missing the X-Nonce header or the request attribute before this method runs.
        val credentials = devices.findActiveCredentials(device.deviceId) ?: throw ResponseStatusException(HttpStatus.UNAUTHORIZED)
        return passwords.signedPolicy(device.deviceId, nonce, credentials.deviceSecret)
    }
}
