/*
 * Shows the activity log and offers two admin-style actions: downloading the full log as
 * tab-separated text, and clearing it. The page lists only recent() events, while the download
 * writes all() events. Both render each event's message through activityLogService.render with the
 * request locale, so the text follows the chosen language. Clearing redirects back with a flash
 * that includes the number of deleted entries.
 */
package com.quavera.ui

import com.quavera.activity.ActivityEvent
import com.quavera.activity.ActivityLogService
import jakarta.servlet.http.HttpServletRequest
import java.util.Locale
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.security.core.Authentication
import org.springframework.stereotype.Controller
import org.springframework.ui.Model
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.servlet.mvc.support.RedirectAttributes

@Controller
class LogsUiController(
    private val shell: UiShellModel,
    private val activityLogService: ActivityLogService,
) : UiWebController {
    @GetMapping("/ui/logs")
    fun logs(
        model: Model,
        authentication: Authentication,
        locale: Locale,
        request: HttpServletRequest,
    ): String {
        // isAdmin is passed to the view from the caller's authorities, and this controller does
        // not check it itself.
        shell.add(model, "logs", "page.logs", locale, request)
        model.addAttribute("logEntries", activityLogService.recent().map { it.toUiActivityEvent(locale) })
        model.addAttribute("isAdmin", authentication.isAdmin())
        return "logs"
    }

    @GetMapping("/ui/logs/download")
    fun downloadLogs(locale: Locale): ResponseEntity<String> {
        val body =
            buildString {
                // The header names the five columns in the same order as the appends below.
                appendLine("created_at\tlevel\tsync_name\tevent_code\tmessage")
                activityLogService.all().forEach { event ->
                    append(tsvCell(event.createdAt))
                    append('\t')
                    append(tsvCell(event.level))
                    append('\t')
                    // A null syncName or eventCode is written as "-", so that cell is never blank.
                    append(tsvCell(event.syncName ?: "-"))
                    append('\t')
                    append(tsvCell(event.eventCode ?: "-"))
                    append('\t')
                    // The message is the last cell, and appendLine ends the row.
                    appendLine(tsvCell(activityLogService.render(event, locale)))
                }
            }
        return ResponseEntity
            .ok()
            .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"quavera-activity-log.tsv\"")
            .contentType(MediaType.parseMediaType("text/tab-separated-values; charset=utf-8"))
            .body(body)
    }

    @PostMapping("/ui/logs/clear")
    fun clearLogs(
        redirectAttributes: RedirectAttributes,
        locale: Locale,
    ): String {
        // clear() returns the deleted count, which is passed as an argument to the localized flash
        // text.
        val deleted = activityLogService.clear()
        redirectAttributes.addFlashAttribute("message", shell.message("flash.logs.cleared", locale, deleted))
        return "redirect:/ui/logs"
    }

    private fun ActivityEvent.toUiActivityEvent(locale: Locale): UiActivityEvent =
        UiActivityEvent(
            createdAt = createdAt,
            level = level,
            syncName = syncName,
            message = activityLogService.render(this, locale),
        )

    /**
     * Grants admin only on an exact "ROLE_ADMIN" authority string, and any one matching authority
     * is enough.
     */
    private fun Authentication.isAdmin(): Boolean = authorities.any { it.authority == "ROLE_ADMIN" }
}
