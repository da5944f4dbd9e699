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

/**
 * Fills the shared page attributes that every UI view needs, so controllers only add their own
 * data.
 */
@Component
class UiShellModel(
    @Value("\${spring.application.name}")
    private val applicationName: String,
    private val quaveRaProperties: QuaveRaProperties,
    private val buildProperties: Optional<BuildProperties>,
    private val messageSource: MessageSource,
) {
    fun add(model: Model, activeSection: String, titleCode: String, locale: Locale, request: HttpServletRequest) {
        model.addAttribute("appName", applicationName)
        model.addAttribute("devMode", quaveRaProperties.dev)
        // Hidden controls are shown in dev mode, or to users in the SUPPORT role.
        model.addAttribute("showHiddenControls", quaveRaProperties.dev || request.isUserInRole("SUPPORT"))
        // Build info may be absent, for example when running unpackaged, so the version falls back
        // to "dev".
        model.addAttribute("appVersion", buildProperties.orElse(null)?.version ?: "dev")
        model.addAttribute("pageTitle", message(titleCode, locale))
        model.addAttribute("activeSection", activeSection)
        model.addAttribute("currentPath", request.requestURI)
        model.addAttribute("currentLanguage", locale.language)
        // Drops "lang" so language links can append their own value without a duplicate. Repeated
        // names give one entry per value: ?a=1&a=2 yields two.
        model.addAttribute(
            "currentQueryParameters",
            request.parameterMap
                .filterKeys { it != "lang" }
                .flatMap { (name, values) -> values.map { UiQueryParameter(name, it) } },
        )
        model.addAttribute("languages", LANGUAGES)
        model.addAttribute(
            "navItems",
            listOf(
                UiNavItem("logs", message("nav.logs", locale), "/ui/logs"),
                UiNavItem("license", message("nav.license", locale), "/ui/license"),
                UiNavItem("devices", message("nav.devices", locale), "/ui/devices"),
                UiNavItem("pairing", message("nav.pairing", locale), "/ui/pairing-requests"),
                UiNavItem("settings", message("nav.settings", locale), "/ui/settings"),
            )
        )
    }

    /**
     * A missing code makes MessageSource throw instead of returning null.
     */
    fun message(code: String, locale: Locale, vararg args: Any): String =
        messageSource.getMessage(code, args, locale)

    /**
     * Never returns null: it falls back to the default, then to an empty string.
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
