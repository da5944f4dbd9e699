/*
 * Renders the diagnostics page and lets users download or delete single diagnostic reports held by
 * DiagnosticReportService. The page gets the recent report list and an isAdmin flag taken from the
 * ROLE_ADMIN authority. Downloads send the report bytes as a UTF-8 plain-text attachment.
 */
package com.quavera.ui

import com.quavera.storage.DiagnosticReportService
import jakarta.servlet.http.HttpServletRequest
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.security.core.Authentication
import org.springframework.stereotype.Controller
import org.springframework.ui.Model
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import java.util.Locale

@Controller
class DiagnosticsUiController(
    private val shell: UiShellModel,
    private val reports: DiagnosticReportService,
) : UiWebController {

    @GetMapping("/ui/diagnostics")
    fun reports(
        model: Model,
        authentication: Authentication,
        locale: Locale,
        request: HttpServletRequest,
    ): String {
        shell.add(model, "diagnostics", "page.diagnostics", locale, request)
        model.addAttribute("reports", reports.recent())
        model.addAttribute("isAdmin", authentication.authorities.any { it.authority == "ROLE_ADMIN" })
        return "diagnostics"
    }

    @GetMapping("/ui/diagnostics/{id}/download")
    fun download(@PathVariable id: String): ResponseEntity<ByteArray> {
        // A null result from read answers 404; otherwise the pair splits into report metadata and
        // raw bytes.
        val (report, bytes) = reports.read(id) ?: return ResponseEntity.notFound().build()
        // The attachment name uses the id stored on the report, not the path variable.
        return ResponseEntity.ok()
            .header(
                HttpHeaders.CONTENT_DISPOSITION,
                "attachment; filename=\"quavera-${report.id}.log\"",
            )
            .contentType(MediaType.parseMediaType("text/plain; charset=utf-8"))
            .body(bytes)
    }

    @PostMapping("/ui/diagnostics/{id}/delete")
    fun delete(@PathVariable id: String): String {
        // After deleting, the browser is redirected back to the list, so a refresh does not resend
        // the POST.
        reports.delete(id)
        return "redirect:/ui/diagnostics"
    }
}
