/*
 * Checks the activity log page with its TSV export and clear action, and the diagnostics page for
 * reports saved through DiagnosticReportService. The event written when the application starts
 * gives the log at least one row to show and export before it is cleared.
 */
package com.quavera.ui

import com.quavera.QuaveRaTestSupport
import com.quavera.storage.DiagnosticReportService
import org.hamcrest.Matchers.containsString
import org.hamcrest.Matchers.startsWith
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.content
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.header
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status

class LogsAndDiagnosticsUiTest : QuaveRaTestSupport() {
    @Autowired
    lateinit var diagnosticReportService: DiagnosticReportService

    @Test
    fun `the activity log lists events in words, downloads as TSV and can be cleared`() {
        val html = page("/ui/logs")
        assertTrue("QuaveRa" in html && "started." in html, html)
        // The export starts with a fixed tab-separated header line. The startup event's code
        // appears between tabs in its own column.
        mockMvc.perform(get("/ui/logs/download").with(admin()))
            .andExpect(status().isOk)
            .andExpect(header().string("Content-Disposition", containsString("quavera-activity-log.tsv")))
            .andExpect(content().string(startsWith("created_at\tlevel\tsync_name\tevent_code\tmessage\n")))
            .andExpect(content().string(containsString("\tapplication.started\t")))
        val cleared = submit("/ui/logs/clear")
        assertTrue((cleared.flashMap["message"] as String).startsWith("Log cleared:"))
        // Once cleared, the page shows its empty-log text instead of rows.
        assertTrue("The log is empty." in page("/ui/logs"))
    }

    @Test
    fun `a diagnostic report is listed, downloaded and deleted`() {
        // Saved straight through the service with shop-7 as the second argument. The page then
        // lists it under that name with a download link built from its id.
        val report = diagnosticReportService.save("dev_reporting", "shop-7", "first line\nsecond line\n".toByteArray())
        val html = page("/ui/diagnostics")
        assertTrue("shop-7" in html && "/ui/diagnostics/${report.id}/download" in html, html)
        val body = mockMvc.perform(get("/ui/diagnostics/${report.id}/download").with(admin()))
            .andExpect(status().isOk)
            .andReturn().response.contentAsString
        // The download returns the saved bytes unchanged, line breaks included.
        assertEquals("first line\nsecond line\n", body)
        submit("/ui/diagnostics/${report.id}/delete")
        assertFalse("shop-7" in page("/ui/diagnostics"))
    }
}
