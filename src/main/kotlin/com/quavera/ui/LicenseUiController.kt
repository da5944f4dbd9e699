/*
 * Serves the license page and its two form actions. The GET handler reads the license status,
 * lease status, demo status and paired devices, and turns them into model attributes, including
 * per-client-type usage rows, for the "license" view. The activate and renew POST handlers call
 * the license service and then redirect back to /ui/license. They pass their outcome as a flash
 * "message" or "error", so it is shown once on the reloaded page. Activation claims the instance
 * lease only after the key is accepted.
 */
package com.quavera.ui

import com.quavera.license.DemoModeService
import com.quavera.license.LicenseActivationException
import com.quavera.license.LicenseClientLimit
import com.quavera.license.LicenseInstanceLeaseAccess
import com.quavera.license.LicenseRenewalStatus
import com.quavera.license.LicenseService
import com.quavera.pairing.ClientType
import com.quavera.pairing.PairedDeviceResponse
import com.quavera.pairing.PairingService
import jakarta.servlet.http.HttpServletRequest
import java.util.Locale
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Controller
import org.springframework.ui.Model
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.servlet.mvc.support.RedirectAttributes

@Controller
class LicenseUiController(
    private val shell: UiShellModel,
    private val licenseService: LicenseService,
    private val licenseInstanceLeaseService: LicenseInstanceLeaseAccess,
    private val demoModeService: DemoModeService,
    private val pairingService: PairingService,
) : UiWebController {
    @GetMapping("/ui/license")
    fun license(
        model: Model,
        locale: Locale,
        request: HttpServletRequest,
    ): String {
        val licenseStatus = licenseService.getLicenseStatus()
        // Only devices whose revokedAt is null count as active, so revoked pairings take up no
        // license slot.
        val activeClients = pairingService.listPairedDevices().filter { it.revokedAt == null }
        shell.add(model, "license", "page.license", locale, request)
        model.addAttribute("licenseStatus", licenseStatus)
        model.addAttribute("instanceLeaseStatus", licenseInstanceLeaseService.status())
        model.addAttribute("demoStatus", demoModeService.status())
        // Usage is built from the same licenseStatus read above, so the limits and counts shown
        // come from one status snapshot.
        model.addAttribute("clientLicenseUsage", clientLicenseUsage(licenseStatus.clientLimits, activeClients))
        return "license"
    }

    @PostMapping("/ui/license/activate")
    fun activateLicense(
        @RequestParam licenseKey: String,
        redirectAttributes: RedirectAttributes,
        locale: Locale,
    ): String {
        try {
            licenseService.activate(licenseKey)
            // This runs only if activate returned without throwing. If claimLease itself throws
            // LicenseActivationException, the catch below still shows an error, even though
            // activate has already returned.
            licenseInstanceLeaseService.claimLease()
            redirectAttributes.addFlashAttribute("message", shell.message("flash.license.activated", locale))
        } catch (exception: LicenseActivationException) {
            logger.error("License activation failed", exception)
            // The exception's own message text is shown to the user as is, not a localized message
            // key.
            redirectAttributes.addFlashAttribute("error", exception.message)
        }
        return "redirect:/ui/license"
    }

    @PostMapping("/ui/license/renew")
    fun renewLicense(
        redirectAttributes: RedirectAttributes,
        locale: Locale,
    ): String {
        val result = licenseService.renewIfDue(true)
        // RENEWED and NOT_DUE give an informational flash, and the three listed failure statuses
        // give an error flash.
        when (result.status) {
            LicenseRenewalStatus.RENEWED ->
                redirectAttributes.addFlashAttribute("message", shell.message("flash.license.renewed", locale))
            LicenseRenewalStatus.NOT_DUE ->
                redirectAttributes.addFlashAttribute("message", shell.message("flash.license.renewalSkipped", locale))
            LicenseRenewalStatus.NO_LICENSE,
            LicenseRenewalStatus.NOT_RENEWABLE,
            LicenseRenewalStatus.FAILED,
            ->
                redirectAttributes.addFlashAttribute(
                    "error",
                    result.message ?: shell.message("flash.license.renewalUnavailable", locale),
                )
        }
        return "redirect:/ui/license"
    }

    /**
     * Builds one row per ClientType entry, in enum order, including types that have no limit
     * entry. If limits holds the same type twice, associateBy keeps the later one. For example, a
     * limit of 3 with 5 active clients gives activated 5 and available 0, because -2 is coerced up
     * to 0.
     */
    private fun clientLicenseUsage(
        limits: List<LicenseClientLimit>,
        activeClients: List<PairedDeviceResponse>,
    ): List<UiClientLicenseUsage> {
        val limitsByType = limits.associateBy({ it.type }, { it.limit })
        return ClientType.entries.map { type ->
            val used = activeClients.count { it.clientType == type }
            // A type with no limit configured is treated as a limit of 0, so any active client of
            // that type shows as over the limit.
            val limit = limitsByType[type] ?: 0
            UiClientLicenseUsage(
                type = type,
                activated = used,
                limit = limit,
                available = (limit - used).coerceAtLeast(0),
            )
        }
    }

    private companion object {
        /**
         * Used only to log failed activations, with the stack trace.
         */
        val logger = LoggerFactory.getLogger(LicenseUiController::class.java)
    }
}
