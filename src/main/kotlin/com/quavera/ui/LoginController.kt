/*
 * Renders the login view with the model the language switcher needs: the current path, the current
 * language, the current query parameters without "lang", and the two offered languages. Unlike the
 * other UI controllers, it uses no UiShellModel.
 */
package com.quavera.ui

import jakarta.servlet.http.HttpServletRequest
import java.util.Locale
import org.springframework.stereotype.Controller
import org.springframework.ui.Model
import org.springframework.web.bind.annotation.GetMapping

@Controller
class LoginController {
    @GetMapping("/login")
    fun login(
        model: Model,
        locale: Locale,
        request: HttpServletRequest,
    ): String {
        model.addAttribute("currentPath", request.requestURI)
        model.addAttribute("currentLanguage", locale.language)
        model.addAttribute(
            "currentQueryParameters",
            request.parameterMap
                .filterKeys { it != "lang" }
                .flatMap { entry -> entry.value.map { value -> UiQueryParameter(entry.key, value) } },
        )
        model.addAttribute(
            "languages",
            listOf(
                UiLanguage("en", "English"),
                UiLanguage("uk", "Українська"),
            ),
        )
        return "login"
    }
}
