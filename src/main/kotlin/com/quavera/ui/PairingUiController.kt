/*
 * Shows pending pairing requests and handles their approval or rejection through PairingService,
 * redirecting back to the list after each action. A PairingRequestException is logged as an
 * activity warning with its code and shown as a localized flash error. A failed approval also
 * flashes the submitted values as a UiPairingApprovalForm so the page can refill the form. Other
 * exceptions are not caught here.
 */
package com.quavera.ui

import com.quavera.activity.ActivityLogService
import com.quavera.pairing.ApprovePairingRequest
import com.quavera.pairing.ClientType
import com.quavera.pairing.PairingRequestException
import com.quavera.pairing.PairingService
import jakarta.servlet.http.HttpServletRequest
import java.util.Locale
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Controller
import org.springframework.ui.Model
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.servlet.mvc.support.RedirectAttributes

@Controller
class PairingUiController(
    private val shell: UiShellModel,
    private val pairingService: PairingService,
    private val activity: ActivityLogService
) : UiWebController {
    @GetMapping("/ui/pairing-requests")
    fun pairingRequests(model: Model, locale: Locale, request: HttpServletRequest): String {
        shell.add(model, "pairing", "page.pairing", locale, request)
        model.addAttribute("pairingRequests", pairingService.listPairingRequests())
        model.addAttribute("clientTypes", pairingService.availableClientTypes())
        return "pairing-requests"
    }

    @PostMapping("/ui/pairing-requests/{requestId}/approve")
    fun approvePairingRequest(
        @PathVariable requestId: String,
        @RequestParam confirmationCode: String,
        @RequestParam clientType: ClientType,
        @RequestParam syncName: String,
        redirectAttributes: RedirectAttributes,
        locale: Locale
    ): String {
        try {
            // Spring binds the clientType parameter to the ClientType enum before the handler
            // runs.
            pairingService.approvePairingRequest(requestId, ApprovePairingRequest(confirmationCode, clientType, syncName))
            redirectAttributes.addFlashAttribute("message", shell.message("flash.pairing.approved", locale))
        } catch (exception: PairingRequestException) {
            // Only well-formed sync names are written to the activity log
            val name = syncName.takeIf { it.matches(Regex("""[A-Za-z0-9._-]{1,64}""")) }
            activity.warn(logger, name, "pairing.failed", exception.code)
            redirectAttributes.addFlashAttribute("error", pairingErrorMessage(exception, locale))
            // The form object survives the redirect as a flash attribute, so the user does not
            // retype the code, type or name.
            redirectAttributes.addFlashAttribute(
                "pairingApprovalForm",
                UiPairingApprovalForm(requestId, confirmationCode, clientType, syncName)
            )
        }
        return "redirect:/ui/pairing-requests"
    }

    @PostMapping("/ui/pairing-requests/{requestId}/reject")
    fun rejectPairingRequest(
        @PathVariable requestId: String,
        redirectAttributes: RedirectAttributes,
        locale: Locale
    ): String {
        try {
            pairingService.rejectPairingRequest(requestId)
            redirectAttributes.addFlashAttribute("message", shell.message("flash.pairing.rejected", locale))
        } catch (exception: PairingRequestException) {
            // A rejection has no sync name at hand, so the warning is logged without one.
            activity.warn(logger, null, "pairing.failed", exception.code)
            redirectAttributes.addFlashAttribute("error", pairingErrorMessage(exception, locale))
        }
        return "redirect:/ui/pairing-requests"
    }

    /**
     * The key is built from the code, so a code such as "expired" looks up
     * "pairing.error.expired". exception.message is passed as the default text, and
     * messageArguments are spread into the vararg.
     */
    private fun pairingErrorMessage(exception: PairingRequestException, locale: Locale): String =
        shell.messageOrDefault("pairing.error.${exception.code}", locale, exception.message, *exception.messageArguments.toTypedArray())

    private companion object {
        val logger = LoggerFactory.getLogger(PairingUiController::class.java)
    }
}
