/*
 * Handles any exception thrown by a controller that implements UiWebController. It logs the
 * request method and URI with the stack trace, then picks a response by method. A failed GET
 * renders the ui-error view with layout attributes built here rather than through UiShellModel.
 * Any other method gets a generic localized error as a flash attribute and a redirect to a fixed
 * section chosen from the request path.
 */
package com.quavera.ui

import com.quavera.config.QuaveRaProperties
import jakarta.servlet.http.HttpServletRequest
import java.util.Locale
import java.util.Optional
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.info.BuildProperties
import org.springframework.context.MessageSource
import org.springframework.ui.Model
import org.springframework.web.bind.annotation.ControllerAdvice
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.servlet.mvc.support.RedirectAttributes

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
        // The exception is the last argument after the two placeholders are filled, so SLF4J logs
        // it with its stack trace.
        logger.error("Unhandled UI request failed: {} {}", request.method, request.requestURI, ex)

        // A GET renders the error page directly; only other methods such as POST are redirected.
        if (request.method.equals("GET", ignoreCase = true)) {
            addErrorViewAttributes(model, locale, request)
            return "ui-error"
        }

        // The message is looked up with null arguments, unlike the message helper below.
        redirectAttributes.addFlashAttribute("error", messageSource.getMessage("flash.error.unexpected", null, locale))
        // For example, a failed POST to /ui/settings/support/enable redirects to /ui/settings, and
        // one to an unlisted path goes to /ui/logs.
        return "redirect:${safeRedirectPath(request.requestURI)}"
    }

    private fun addErrorViewAttributes(model: Model, locale: Locale, request: HttpServletRequest) {
        model.addAttribute("appName", applicationName)
        model.addAttribute("devMode", quaveRaProperties.dev)
        // Hidden controls show in dev mode or when the request's user is in the SUPPORT role.
        model.addAttribute("showHiddenControls", quaveRaProperties.dev || request.isUserInRole("SUPPORT"))
        // Falls back to "dev" when no BuildProperties bean is present.
        model.addAttribute("appVersion", buildProperties.orElse(null)?.version ?: "dev")
        model.addAttribute("pageTitle", message("page.error", locale))
        // An empty section key matches no nav item key.
        model.addAttribute("activeSection", "")
        model.addAttribute("currentPath", request.requestURI)
        model.addAttribute("currentLanguage", locale.language)
        // No query parameters are carried over to the error page.
        model.addAttribute("currentQueryParameters", emptyList<UiQueryParameter>())
        model.addAttribute(
            "languages",
            listOf(
                UiLanguage("en", "English"),
                UiLanguage("uk", "Українська"),
            ),
        )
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
        // The error text goes into the model directly, since this page is rendered without a
        // redirect.
        model.addAttribute("error", message("flash.error.unexpected", locale))
    }

    // Redirects only to a known UI section, never to the raw request path.
    private fun safeRedirectPath(requestUri: String): String =
        when {
            // Matches by prefix, so nested paths such as /ui/settings/order-password map to their
            // section.
            requestUri.startsWith("/ui/license") -> "/ui/license"
            requestUri.startsWith("/ui/settings") -> "/ui/settings"
            requestUri.startsWith("/ui/pairing-requests") -> "/ui/pairing-requests"
            requestUri.startsWith("/ui/devices") -> "/ui/devices"
            requestUri.startsWith("/ui/logs") -> "/ui/logs"
            requestUri.startsWith("/ui/diagnostics") -> "/ui/diagnostics"
            else -> "/ui/logs"
        }

    private fun message(code: String, locale: Locale, vararg args: Any?): String =
        messageSource.getMessage(code, args, locale)

    companion object {
        private val logger = LoggerFactory.getLogger(UiExceptionHandler::class.java)
    }
}
