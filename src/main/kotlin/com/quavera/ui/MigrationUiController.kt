/*
 * Runs the settings page for importing legacy users as a two-step flow: preview parses an uploaded
 * users file and an optional ini file and stores a MigrationPreview with a random token in the
 * HTTP session, then redirects to page, which shows it next to the migration-mode status and
 * current candidates. import accepts only that same token and builds import rows from the selected
 * preview indices plus per-row form fields. It passes them to the migration service and then
 * clears the session preview. Every POST ends with a redirect to the page, and results or failures
 * travel as flash attributes.
 */
package com.quavera.ui

import com.quavera.activity.ActivityLogService
import com.quavera.migration.LegacyImportParser
import com.quavera.migration.LegacyMigrationService
import com.quavera.migration.LegacyPaths
import com.quavera.migration.MigrationImportRow
import com.quavera.migration.MigrationModeService
import com.quavera.pairing.ClientType
import com.quavera.pairing.PairingService
import com.quavera.storage.StoragePathException
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpSession
import java.nio.charset.CharacterCodingException
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import org.slf4j.LoggerFactory
import org.springframework.security.core.Authentication
import org.springframework.stereotype.Controller
import org.springframework.ui.Model
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.multipart.MultipartFile
import org.springframework.web.servlet.mvc.support.RedirectAttributes

@Controller
@RequestMapping("/ui/settings/migration")
class MigrationUiController(
    private val shell: UiShellModel,
    private val service: LegacyMigrationService,
    private val mode: MigrationModeService,
    private val activity: ActivityLogService,
    private val pairing: PairingService
) : UiWebController {
    @GetMapping
    fun page(model: Model, request: HttpServletRequest, locale: Locale): String {
        shell.add(model, "settings", "migration.title", locale, request)
        // The safe cast yields null when no preview is stored, so the template gets a null
        // preview.
        val preview = request.session.getAttribute(PREVIEW_KEY) as? MigrationPreview
        model.addAttribute("preview", preview)
        val migrationMode = mode.status()
        val clientTypes = pairing.availableClientTypes()
        model.addAttribute("migrationMode", migrationMode)
        // The expiry is formatted in UTC with a day-first pattern, and a null expiresAt leaves the
        // attribute null.
        model.addAttribute(
            "migrationExpiresAt",
            migrationMode.expiresAt?.let { DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm 'UTC'").withZone(ZoneOffset.UTC).format(it) }
        )
        model.addAttribute("candidates", service.candidates())
        model.addAttribute("clientTypes", clientTypes)
        // This is the first available client type, or null when the list is empty.
        model.addAttribute("defaultClientType", clientTypes.firstOrNull())
        return "migration"
    }

    @PostMapping("/preview")
    fun preview(
        @RequestParam users: MultipartFile,
        @RequestParam(required = false) ini: MultipartFile?,
        session: HttpSession,
        redirect: RedirectAttributes,
        locale: Locale
    ): String {
        // The old preview is dropped before parsing, so a failed upload leaves no stale preview
        // and an older form's token can no longer import.
        session.removeAttribute(PREVIEW_KEY)
        try {
            // Each uploaded file is limited to 4 MiB
            require(users.size <= LegacyImportParser.MAX_BYTES && (ini?.size ?: 0L) <= LegacyImportParser.MAX_BYTES) { "Import file is too large" }
            val devices = LegacyImportParser.devices(users.bytes)
            // A missing or empty ini part gives a null config, so every row and the defaults fall
            // back to an empty LegacyPaths().
            val config = ini?.takeIf { !it.isEmpty }?.let { LegacyImportParser.configuration(it.bytes) }
            // The reasons are keyed by syncName, and a row with a non-null reason is refused if it
            // is selected at import.
            val reasons = service.blockedReasons(devices.map { it.syncName })
            // A new upload replaces the token, so a form rendered from an earlier preview fails
            // the token check in import.
            val token = UUID.randomUUID().toString()
            session.setAttribute(PREVIEW_KEY, MigrationPreview(
                token,
                devices.map { MigrationPreviewRow(it, config?.route(it.syncName) ?: LegacyPaths(), reasons[it.syncName]) },
                config?.defaults ?: LegacyPaths()
            ))
        } catch (exception: Exception) {
            // Any Exception is caught here, including CharacterCodingException, which is not a
            // RuntimeException, and the redirect is returned either way.
            importFailure(exception, redirect, locale)
        }
        return REDIRECT
    }

    @PostMapping("/import")
    fun import(
        @RequestParam token: String,
        @RequestParam(required = false) selected: List<Int>?,
        request: HttpServletRequest,
        authentication: Authentication,
        redirect: RedirectAttributes,
        locale: Locale
    ): String {
        try {
            val preview = request.session.getAttribute(PREVIEW_KEY) as? MigrationPreview
            // A missing preview or a mismatched token throws IllegalArgumentException, which
            // importFailure logs as a warning.
            require(preview != null && preview.token == token) { "Import preview expired; upload the files again" }
            // Indices point into preview.rows, and a missing selection imports zero rows. distinct
            // turns [0, 2, 0] into [0, 2]. An out-of-range or blocked index aborts the whole
            // request before the service is called.
            val rows = (selected ?: emptyList()).distinct().map { index ->
                val row = preview.rows.getOrNull(index)
                require(row != null && row.reason == null) { "Invalid selected user" }
                MigrationImportRow(
                    row.device,
                    ClientType.valueOf(request.getParameter("type_$index")),
                    if (request.getParameter("importRoutes") != null) LegacyPaths(
                        request.getParameter("inbox_$index").orEmpty().ifBlank { null },
                        request.getParameter("outbox_$index").orEmpty().ifBlank { null }
                    ) else null
                )
            }
            // Defaults follow the same rule, read from defaultInbox/defaultOutbox only when
            // importDefaults is present.
            val defaults = if (request.getParameter("importDefaults") != null) LegacyPaths(
                request.getParameter("defaultInbox").orEmpty().ifBlank { null },
                request.getParameter("defaultOutbox").orEmpty().ifBlank { null }
            ) else null
            service.importCandidates(rows, defaults, authentication.name)
            // The preview is removed only after the service call returns, so a failed import keeps
            // it for another attempt.
            request.session.removeAttribute(PREVIEW_KEY)
            redirect.addFlashAttribute("message", shell.message("migration.imported", locale, rows.size))
        } catch (exception: RuntimeException) {
            importFailure(exception, redirect, locale)
        }
        return REDIRECT
    }

    @PostMapping("/enable")
    fun enable(@RequestParam hours: Int, authentication: Authentication, redirect: RedirectAttributes, locale: Locale): String {
        // No try block wraps this call, so a failure here goes to Spring's error handling rather
        // than becoming a flash message.
        mode.enable(hours, authentication.name)
        redirect.addFlashAttribute("message", shell.message("migration.enabled", locale))
        return REDIRECT
    }

    @PostMapping("/remove")
    fun remove(@RequestParam syncName: String, authentication: Authentication): String {
        // No flash message is set, so the page reloads without feedback.
        service.removeCandidate(syncName, authentication.name)
        return REDIRECT
    }

    @PostMapping("/disable")
    fun disable(authentication: Authentication, redirect: RedirectAttributes, locale: Locale): String {
        mode.disable(authentication.name)
        redirect.addFlashAttribute("message", shell.message("migration.disabled", locale))
        return REDIRECT
    }

    private fun importFailure(exception: Exception, redirect: RedirectAttributes, locale: Locale) {
        // These three types are treated as bad input and logged as a warning with their message.
        // Any other exception is logged as an error with its stack trace. The user sees the
        // message, or "Import failed", in both cases.
        if (exception is IllegalArgumentException || exception is StoragePathException || exception is CharacterCodingException) {
            activity.warn(logger, null, "migration.import.failed", exception.message ?: "Invalid import file")
        } else {
            activity.error(logger, null, "migration.import.error", throwable = exception)
        }
        redirect.addFlashAttribute("error", shell.message("migration.importError", locale, exception.message ?: "Import failed"))
    }

    private companion object {
        val logger = LoggerFactory.getLogger(MigrationUiController::class.java)
        /**
         * This is the session key shared by page, preview and import.
         */
        const val PREVIEW_KEY = "legacyMigrationPreview"
        const val REDIRECT = "redirect:/ui/settings/migration"
    }
}
