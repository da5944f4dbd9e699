/*
 * Renders the settings page and handles its form posts for storage folders, the order-settings
 * password and support access. The GET handler fills the model with the shared layout from
 * UiShellModel plus data from the settings, storage, support and password services. Each POST
 * handler validates its input or hands it to a service, puts a localized message or error into
 * flash attributes, and redirects back to /ui/settings, where the next GET renders that result.
 * The class implements UiWebController, so exceptions that escape these handlers reach
 * UiExceptionHandler.
 */
package com.quavera.ui

import com.quavera.security.SupportAccessException
import com.quavera.security.SupportAccessService
import com.quavera.settings.AppSetting
import com.quavera.settings.OrderSettingsPasswordService
import com.quavera.settings.SettingsService
import com.quavera.settings.SettingsUpdateCommand
import com.quavera.storage.StoragePathException
import com.quavera.storage.StorageRoutingService
import jakarta.servlet.http.HttpServletRequest
import java.util.Locale
import org.springframework.security.core.Authentication
import org.springframework.stereotype.Controller
import org.springframework.ui.Model
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.servlet.mvc.support.RedirectAttributes

@Controller
class SettingsUiController(
    private val shell: UiShellModel,
    private val settingsService: SettingsService,
    private val storageRoutingService: StorageRoutingService,
    private val supportAccessService: SupportAccessService,
    private val orderSettingsPasswordService: OrderSettingsPasswordService,
) : UiWebController {
    @GetMapping("/ui/settings")
    fun settings(model: Model, authentication: Authentication, locale: Locale, request: HttpServletRequest): String {
        shell.add(model, "settings", "page.settings", locale, request)
        val settings = settingsService.getSettings()
        model.addAttribute("settings", settings)
        // The form is built from the same settings list, so each field starts with the stored
        // value for its key.
        model.addAttribute("settingsForm", settings.toForm())
        // Shown next to the images field; it is computed by resolving "images" against the default
        // outbox directory, not read from the settings.
        model.addAttribute("defaultImagesDirectory", storageRoutingService.defaultOutboxDirectory().resolve("images"))
        // True only when the user holds the exact authority ROLE_ADMIN.
        model.addAttribute("isAdmin", authentication.isAdmin())
        model.addAttribute("supportAccess", supportAccessService.status())
        // Durations offered on the page; the duration posted to enableSupportAccess comes from the
        // request, not from this list.
        model.addAttribute("supportDurations", SupportAccessService.ALLOWED_DURATION_HOURS)
        model.addAttribute("orderSettingsHasCustomPassword", orderSettingsPasswordService.hasCustomPassword())
        return "settings"
    }

    @PostMapping("/ui/settings/order-password")
    fun saveOrderSettingsPassword(
        @RequestParam password: String,
        @RequestParam confirmation: String,
        redirectAttributes: RedirectAttributes,
        locale: Locale,
    ): String {
        // Checks run in order and only the first failure is reported, so an empty password with a
        // different confirmation yields the required message, not the mismatch one.
        val errorCode = when {
            password.isEmpty() -> "settings.orderPassword.required"
            password != confirmation -> "settings.orderPassword.mismatch"
            else -> null
        }
        if (errorCode != null) {
            redirectAttributes.addFlashAttribute("error", shell.message(errorCode, locale))
        } else {
            // Reached only when the password is non-empty and equals its confirmation.
            orderSettingsPasswordService.setPassword(password)
            redirectAttributes.addFlashAttribute("message", shell.message("settings.orderPassword.saved", locale))
        }
        return "redirect:/ui/settings"
    }

    @PostMapping("/ui/settings")
    fun saveSettings(
        @RequestParam inboxDirectory: String,
        @RequestParam outboxDirectory: String,
        @RequestParam imagesDirectory: String,
        redirectAttributes: RedirectAttributes,
        locale: Locale,
    ): String {
        try {
            // The three paths are passed exactly as submitted; any checking is left to
            // updateSettings.
            settingsService.updateSettings(SettingsUpdateCommand(inboxDirectory, outboxDirectory, imagesDirectory))
            redirectAttributes.addFlashAttribute(
                "message",
                shell.message("flash.settings.saved", locale),
            )
        } catch (ex: StoragePathException) {
            // The exception text is shown as is rather than looked up through shell.message; other
            // exception types propagate to UiExceptionHandler.
            redirectAttributes.addFlashAttribute("error", ex.message)
        }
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
            // The generated password and expiry travel as flash attributes, so they reach only the
            // page rendered right after the redirect.
            redirectAttributes.addFlashAttribute("supportPassword", access.password)
            redirectAttributes.addFlashAttribute("supportExpiresAt", access.expiresAt)
            redirectAttributes.addFlashAttribute("message", shell.message("flash.support.enabled", locale))
        } catch (ex: SupportAccessException) {
            // On failure no password, expiry or success message is flashed.
            redirectAttributes.addFlashAttribute("error", ex.message)
        }
        return "redirect:/ui/settings"
    }

    @PostMapping("/ui/settings/support/disable")
    fun disableSupportAccess(
        redirectAttributes: RedirectAttributes,
        locale: Locale,
    ): String {
        // Exceptions are not caught here and go to UiExceptionHandler, which flashes a generic
        // error and redirects back to /ui/settings.
        supportAccessService.disable()
        redirectAttributes.addFlashAttribute("message", shell.message("flash.support.disabled", locale))
        return "redirect:/ui/settings"
    }

    /**
     * Reuses SettingsUpdateCommand as the form model, mapping each storage key to the field that
     * saveSettings posts back.
     */
    private fun List<AppSetting>.toForm(): SettingsUpdateCommand =
        SettingsUpdateCommand(
            inboxDirectory = settingValue("storage.inbox.path"),
            outboxDirectory = settingValue("storage.outbox.path"),
            imagesDirectory = settingValue("storage.images.path"),
        )

    // Missing settings are shown as empty form fields.
    private fun List<AppSetting>.settingValue(key: String): String =
        firstOrNull { it.key == key }?.value ?: ""

    private fun Authentication.isAdmin(): Boolean =
        authorities.any { authority -> authority.authority == "ROLE_ADMIN" }
}
