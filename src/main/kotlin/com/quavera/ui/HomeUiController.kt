/*
 * Redirects the root and /ui addresses to the logs page.
 */
package com.quavera.ui

import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.GetMapping

@Controller
class HomeUiController : UiWebController {
    @GetMapping("/", "/ui")
    fun index(): String = "redirect:/ui/logs"
}
