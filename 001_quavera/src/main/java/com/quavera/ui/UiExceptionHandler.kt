package com.quavera.ui

import com.quavera.config.QuaveRaProperties
import jakarta.servlet.http.HttpServletRequest
import java.util.Locale
import java.util.Optional
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.info.BuildProperties
import org.springframework.context.MessageSource
import org.springframework.ui.Model
import org.springframework.web.bind.annotation.ControllerAdvice
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.servlet.mvc.support.RedirectAttributes

/**
 * Limited to controllers implementing UiWebController, so other endpoints keep their own error
 * handling.
 */
@ControllerAdvice(assignableTypes = [UiWebController::class])
class UiExceptionHandler(
    @Value("\${spring.application.name}") private val applicationName: String,
    private val quaveRaProperties: QuaveRaProperties,
    private val buildProperties: Optional<BuildProperties>,
    private val messageSource: MessageSource,
) {
    @ExceptionHandler(Exception::class)
    fun handleUnhandledUiException(
        ex: Exception,
        request: HttpServletRequest,
        redirectAttributes: RedirectAttributes,
        model: Model,
        locale: Locale,
    ): String {
        logger.error("Unhandled UI request failed: {} {}", request.method, request.requestURI, ex)
        // A failed GET renders the error view directly, since redirecting could land on the same
        // failing page. Other methods redirect with a flash error.
        if (request.method.equals("GET", ignoreCase = true)) {
            addErrorViewAttributes(model, locale, request)
            return "ui-error"
        }
        redirectAttributes.addFlashAttribute("error", messageSource.getMessage("flash.error.unexpected", null, locale))
        return "redirect:${safeRedirectPath(request.requestURI)}"
    }

    /**
     * Fills the page attributes by hand, without UiShellModel, so the error view does not depend
     * on shell state.
     */
    private fun addErrorViewAttributes(model: Model, locale: Locale, request: HttpServletRequest) {
        model.addAttribute("appName", applicationName)
        model.addAttribute("devMode", quaveRaProperties.dev)
        // Hidden controls appear in dev mode or for users in the SUPPORT role.
        model.addAttribute("showHiddenControls", quaveRaProperties.dev || request.isUserInRole("SUPPORT"))
        // Falls back to "dev" when no BuildProperties bean is present.
        model.addAttribute("appVersion", buildProperties.orElse(null)?.version ?: "dev")
        model.addAttribute("pageTitle", message("page.error", locale))
        model.addAttribute("activeSection", "")
        model.addAttribute("currentPath", request.requestURI)
        model.addAttribute("currentLanguage", locale.language)
        model.addAttribute("currentQueryParameters", emptyList<Any>())
        model.addAttribute(
            "languages",
            listOf(
                UiLanguage(tag = "en", label = "English"),
                UiLanguage(tag = "uk", label = "Українська"),
            ),
        )
        model.addAttribute(
            "navItems",
            listOf(
                UiNavItem("logs", message("nav.logs", locale), "/ui/logs"),
                UiNavItem("license", message("nav.license", locale), "/ui/license"),
                UiNavItem("pairing", message("nav.pairing", locale), "/ui/pairing-requests"),
                UiNavItem("devices", message("nav.devices", locale), "/ui/devices"),
                UiNavItem("settings", message("nav.settings", locale), "/ui/settings"),
            ),
        )
        model.addAttribute("error", message("flash.error.unexpected", locale))
    }

    /**
     * Maps the URI onto a fixed section root, so request text is never echoed into the redirect.
     * For example, "/ui/devices/5/rename" becomes "/ui/devices", and unknown paths go to
     * "/ui/logs".
     */
    private fun safeRedirectPath(requestUri: String): String =
        when {
            requestUri.startsWith("/ui/license") -> "/ui/license"
            requestUri.startsWith("/ui/settings") -> "/ui/settings"
            requestUri.startsWith("/ui/pairing-requests") -> "/ui/pairing-requests"
            requestUri.startsWith("/ui/devices") -> "/ui/devices"
            requestUri.startsWith("/ui/logs") -> "/ui/logs"
            else -> "/ui/logs"
        }

    /**
     * With no args, an empty array is passed to getMessage.
     */
    private fun message(code: String, locale: Locale, vararg args: Any?): String =
        messageSource.getMessage(code, args, locale)

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(UiExceptionHandler::class.java)
    }
}
