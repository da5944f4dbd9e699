/*
 * Spring bean that UI controllers share to put the common page layout into a Model and to resolve
 * localized messages. Page handlers call add before returning their view name, passing the section
 * key and title code for the page. The message helpers give controllers localized text for flash
 * attributes.
 */
package com.quavera.ui

import com.quavera.config.QuaveRaProperties
import jakarta.servlet.http.HttpServletRequest
import java.util.Locale
import java.util.Optional
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.info.BuildProperties
import org.springframework.context.MessageSource
import org.springframework.stereotype.Component
import org.springframework.ui.Model

@Component
class UiShellModel(
    @Value("\${spring.application.name}") private val applicationName: String,
    private val quaveRaProperties: QuaveRaProperties,
    private val buildProperties: Optional<BuildProperties>,
    private val messageSource: MessageSource,
) {
    fun add(model: Model, activeSection: String, titleCode: String, locale: Locale, request: HttpServletRequest) {
        model.addAttribute("appName", applicationName)
        model.addAttribute("devMode", quaveRaProperties.dev)
        // True in dev mode, or when the request's user is in the SUPPORT role.
        model.addAttribute("showHiddenControls", quaveRaProperties.dev || request.isUserInRole("SUPPORT"))
        // Uses the build version when BuildProperties is present, otherwise "dev".
        model.addAttribute("appVersion", buildProperties.orElse(null)?.version ?: "dev")
        // The title comes from titleCode, so each page passes its own message key.
        model.addAttribute("pageTitle", message(titleCode, locale))
        // The section key is compared with the nav item keys below, such as "settings".
        model.addAttribute("activeSection", activeSection)
        model.addAttribute("currentPath", request.requestURI)
        model.addAttribute("currentLanguage", locale.language)
        // Query parameters except the language switch, one entry per value.
        model.addAttribute(
            "currentQueryParameters",
            request.parameterMap
                .filterKeys { it != "lang" }
                .flatMap { (name, values) -> values.map { UiQueryParameter(name, it) } },
        )
        // One shared list; every page gets the same two languages.
        model.addAttribute("languages", LANGUAGES)
        model.addAttribute(
            "navItems",
            listOf(
                UiNavItem("logs", message("nav.logs", locale), "/ui/logs"),
                UiNavItem("diagnostics", message("nav.diagnostics", locale), "/ui/diagnostics"),
                UiNavItem("license", message("nav.license", locale), "/ui/license"),
                UiNavItem("devices", message("nav.devices", locale), "/ui/devices"),
                UiNavItem("pairing", message("nav.pairing", locale), "/ui/pairing-requests"),
                UiNavItem("settings", message("nav.settings", locale), "/ui/settings"),
            ),
        )
    }

    /**
     * Spring's MessageSource throws NoSuchMessageException when the code has no message for the
     * locale.
     */
    fun message(code: String, locale: Locale, vararg args: Any): String =
        messageSource.getMessage(code, args, locale)

    /**
     * Returns defaultMessage when the code is missing, and an empty string when that default is
     * also null.
     */
    fun messageOrDefault(code: String, locale: Locale, defaultMessage: String?, vararg args: Any): String =
        messageSource.getMessage(code, args, defaultMessage, locale) ?: defaultMessage ?: ""

    private companion object {
        val LANGUAGES = listOf(
            UiLanguage("en", "English"),
            UiLanguage("uk", "Українська"),
        )
    }
}
