package com.quavera.ui

import com.quavera.security.SupportAccessException
import com.quavera.security.SupportAccessService
import com.quavera.settings.AppSetting
import com.quavera.settings.SettingsService
import com.quavera.settings.SettingsUpdateCommand
import com.quavera.storage.StoragePathException
import jakarta.servlet.http.HttpServletRequest
import java.util.Locale
import org.springframework.security.core.Authentication
import org.springframework.stereotype.Controller
import org.springframework.ui.Model
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.servlet.mvc.support.RedirectAttributes

/**
 * Implementing UiWebController puts this controller under UiExceptionHandler, which handles
 * exceptions not caught here.
 */
@Controller
class SettingsUiController(
    private val shell: UiShellModel,
    private val settingsService: SettingsService,
    private val supportAccessService: SupportAccessService,
) : UiWebController {
    @GetMapping("/ui/settings")
    fun settings(model: Model, authentication: Authentication, locale: Locale, request: HttpServletRequest): String {
        shell.add(model, "settings", "page.settings", locale, request)
        val settings = settingsService.getSettings()
        model.addAttribute("settings", settings)
        model.addAttribute("settingsForm", settings.toForm())
        model.addAttribute("isAdmin", authentication.isAdmin())
        model.addAttribute("supportAccess", supportAccessService.status())
        // Only durations from this list are offered in the form. A tampered value reaches
        // enable(), and a SupportAccessException from it is shown as a flash error.
        model.addAttribute("supportDurations", SupportAccessService.ALLOWED_DURATION_HOURS)
        return "settings"
    }

    @PostMapping("/ui/settings")
    fun saveSettings(
        @RequestParam inboxDirectory: String,
        @RequestParam outboxDirectory: String,
        redirectAttributes: RedirectAttributes,
        locale: Locale,
    ): String {
        try {
            settingsService.updateSettings(
                SettingsUpdateCommand(
                    inboxDirectory = inboxDirectory,
                    outboxDirectory = outboxDirectory,
                ),
            )
            redirectAttributes.addFlashAttribute("message", shell.message("flash.settings.saved", locale))
        } catch (ex: StoragePathException) {
            // Only storage path errors are shown with their own text. Any other exception goes to
            // UiExceptionHandler, which redirects back here with a generic message.
            redirectAttributes.addFlashAttribute("error", ex.message)
        }
        // Redirect after POST, so a browser refresh does not resubmit the form. Flash attributes
        // survive exactly this one redirect.
        return "redirect:/ui/settings"
    }

    @PostMapping("/ui/settings/support/enable")
    fun enableSupportAccess(
        @RequestParam durationHours: Int,
        redirectAttributes: RedirectAttributes,
        locale: Locale,
    ): String {
        try {
            val access = supportAccessService.enable(durationHours)
            // The password travels only as a flash attribute, so it appears on the next page
            // render and is gone after that.
            redirectAttributes.addFlashAttribute("supportPassword", access.password)
            redirectAttributes.addFlashAttribute("supportExpiresAt", access.expiresAt)
            redirectAttributes.addFlashAttribute("message", shell.message("flash.support.enabled", locale))
        } catch (ex: SupportAccessException) {
            redirectAttributes.addFlashAttribute("error", ex.message)
        }
        return "redirect:/ui/settings"
    }

    @PostMapping("/ui/settings/support/disable")
    fun disableSupportAccess(redirectAttributes: RedirectAttributes, locale: Locale): String {
        supportAccessService.disable()
        redirectAttributes.addFlashAttribute("message", shell.message("flash.support.disabled", locale))
        return "redirect:/ui/settings"
    }

    private fun List<AppSetting>.toForm(): SettingsUpdateCommand =
        SettingsUpdateCommand(
            inboxDirectory = settingValue("storage.inbox.path"),
            outboxDirectory = settingValue("storage.outbox.path"),
        )

    /**
     * A missing key yields an empty string, so the form renders a blank field rather than null.
     */
    private fun List<AppSetting>.settingValue(key: String): String =
        firstOrNull { it.key == key }?.value ?: ""

    /**
     * Exact match on the "ROLE_ADMIN" authority string. Any other role name counts as non-admin.
     */
    private fun Authentication.isAdmin(): Boolean =
        authorities.any { it.authority == "ROLE_ADMIN" }
}
