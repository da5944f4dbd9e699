package com.quavera.ui

import com.quavera.pairing.ApprovePairingRequest
import com.quavera.pairing.ClientType
import com.quavera.pairing.PairingRequestException
import com.quavera.pairing.PairingService
import jakarta.servlet.http.HttpServletRequest
import java.util.Locale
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
) : UiWebController {
    @GetMapping("/ui/pairing-requests")
    fun pairingRequests(
        model: Model,
        locale: Locale,
        request: HttpServletRequest,
    ): String {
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
        locale: Locale,
    ): String {
        try {
            pairingService.approvePairingRequest(requestId, ApprovePairingRequest(confirmationCode, clientType, syncName))
            redirectAttributes.addFlashAttribute("message", shell.message("flash.pairing.approved", locale))
        } catch (exception: PairingRequestException) {
            redirectAttributes.addFlashAttribute("error", pairingErrorMessage(exception, locale))
            // Flashes the submitted values back so the approval form can be refilled after the
            // redirect instead of starting empty.
            redirectAttributes.addFlashAttribute(
                "pairingApprovalForm",
                UiPairingApprovalForm(requestId, confirmationCode, clientType, syncName),
            )
        }
        return "redirect:/ui/pairing-requests"
    }

    @PostMapping("/ui/pairing-requests/{requestId}/reject")
    fun rejectPairingRequest(
        @PathVariable requestId: String,
        redirectAttributes: RedirectAttributes,
        locale: Locale,
    ): String {
        try {
            pairingService.rejectPairingRequest(requestId)
            redirectAttributes.addFlashAttribute("message", shell.message("flash.pairing.rejected", locale))
        } catch (exception: PairingRequestException) {
            // No form values are flashed back here because rejecting takes no user input besides
            // the id.
            redirectAttributes.addFlashAttribute("error", pairingErrorMessage(exception, locale))
        }
        return "redirect:/ui/pairing-requests"
    }

    /**
     * Looks up a localized text keyed by the exception code, e.g. code "expired" gives key
     * "pairing.error.expired". The exception message is the fallback, and the exception's
     * arguments are spread into the message as varargs.
     */
    private fun pairingErrorMessage(
        exception: PairingRequestException,
        locale: Locale,
    ): String =
        shell.messageOrDefault(
            "pairing.error.${exception.code}",
            locale,
            exception.message,
            *exception.messageArguments.toTypedArray(),
        )
}
