package com.quavera.ui

import com.quavera.pairing.PairedDeviceNotFoundException
import com.quavera.pairing.PairedDeviceRepository
import com.quavera.pairing.PairedDeviceResponse
import com.quavera.pairing.PairingService
import com.quavera.storage.StoragePathException
import com.quavera.storage.StorageRoutingService
import jakarta.servlet.http.HttpServletRequest
import java.util.Locale
import org.springframework.stereotype.Controller
import org.springframework.ui.Model
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.servlet.mvc.support.RedirectAttributes

/**
 * Lists every paired device with the folders it uses, and lets the administrator revoke a device
 * or give it its own inbox and outbox folders.
 */
@Controller
class DevicesUiController(
    private val shell: UiShellModel,
    private val pairingService: PairingService,
    private val pairedDeviceRepository: PairedDeviceRepository,
    private val storageRoutingService: StorageRoutingService,
) : UiWebController {
    @GetMapping("/ui/devices")
    fun devices(model: Model, locale: Locale, request: HttpServletRequest): String {
        shell.add(model, "devices", "page.devices", locale, request)
        // Revoked devices stay in the list; the view marks them by their revokedAt.
        model.addAttribute("devices", pairingService.listPairedDevices().map { it.toUiDeviceStorage(locale) })
        return "devices"
    }

    @PostMapping("/ui/devices/{deviceId}/revoke")
    fun revokeDevice(
        @PathVariable deviceId: String,
        redirectAttributes: RedirectAttributes,
        locale: Locale,
    ): String {
        try {
            val device = pairingService.revokeDevice(deviceId)
            redirectAttributes.addFlashAttribute("message", shell.message("flash.devices.revoked", locale, device.syncName))
        } catch (ex: PairedDeviceNotFoundException) {
            redirectAttributes.addFlashAttribute("error", shell.message("flash.devices.notFound", locale))
        }
        return REDIRECT
    }

    /**
     * A blank field clears that side's own folder, so the device uses the default folder again.
     */
    @PostMapping("/ui/devices/{deviceId}/storage")
    fun saveStorage(
        @PathVariable deviceId: String,
        @RequestParam(defaultValue = "") inboxPath: String,
        @RequestParam(defaultValue = "") outboxPath: String,
        redirectAttributes: RedirectAttributes,
        locale: Locale,
    ): String {
        // Routes are stored by sync name, so the device id is only used to find that name.
        val device = pairedDeviceRepository.find(deviceId)
        if (device == null) {
            redirectAttributes.addFlashAttribute("error", shell.message("flash.devices.notFound", locale))
            return REDIRECT
        }
        try {
            storageRoutingService.updateRoute(device.syncName, inboxPath.ifBlank { null }, outboxPath.ifBlank { null })
            redirectAttributes.addFlashAttribute("message", shell.message("flash.devices.storageSaved", locale, device.syncName))
        } catch (ex: StoragePathException) {
            // Nothing is stored when a folder is unusable, and the message names that folder.
            redirectAttributes.addFlashAttribute("error", ex.message)
        }
        return REDIRECT
    }

    private fun PairedDeviceResponse.toUiDeviceStorage(locale: Locale): UiDeviceStorage {
        val route = storageRoutingService.route(syncName)
        return UiDeviceStorage(
            device = this,
            storage = route,
            storageStatus = shell.message("storage.status.${route.statusCode}", locale),
        )
    }

    private companion object {
        const val REDIRECT = "redirect:/ui/devices"
    }
}
