/*
 * Covers the license page in demo mode, the folder browser API used by the settings UI, and the
 * published API docs. Admin requests go through the shared admin() and submit() helpers. The
 * folder tests check both the JSON reply and the file system under the data directory.
 */
package com.quavera.ui

import com.quavera.QuaveRaTestSupport
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status

class LicenseAndToolsUiTest : QuaveRaTestSupport() {
    @Test
    fun `the license page shows the demo quota and a refused activation`() {
        val html = page("/ui/license")
        // A fresh server shows none of the 20 demo exchanges used.
        assertTrue("Not activated (demo mode)" in html && "0 of 20 used, 20 left" in html, html)
        // Activation with a made-up key yields a non-blank error, and the page still reports demo
        // mode afterwards.
        val refused = submit("/ui/license/activate", "licenseKey" to "QR-TEST-KEY")
        assertTrue((refused.flashMap["error"] as String).isNotBlank())
        assertTrue("Not activated (demo mode)" in page("/ui/license"))
    }

    @Test
    fun `the directory browser lists and creates folders`() {
        mockMvc.perform(get("/ui/api/directories").param("path", dataDirectory.toString()).with(admin()))
            .andExpect(status().isOk).andExpect(jsonPath("$.path").value(dataDirectory.toString()))
        // Creating a folder replies with the new folder's full path.
        mockMvc.perform(post("/ui/api/directories").param("path", dataDirectory.toString()).param("name", "picked").with(admin()).with(csrf()))
            .andExpect(status().isOk).andExpect(jsonPath("$.path").value(dataDirectory.resolve("picked").toString()))
        assertTrue(Files.isDirectory(dataDirectory.resolve("picked")))
        // A session-cookie post without the CSRF token, as a forged cross-site request sends it, is refused.
        mockMvc.perform(post("/ui/api/directories").param("path", dataDirectory.toString()).param("name", "forged").with(admin()))
            .andExpect(status().isForbidden)
        assertFalse(Files.exists(dataDirectory.resolve("forged")))
        // A name of .. would point at the parent folder, so it is refused with 400 even with a
        // valid CSRF token.
        mockMvc.perform(post("/ui/api/directories").param("path", dataDirectory.toString()).param("name", "..").with(admin()).with(csrf()))
            .andExpect(status().isBadRequest)
    }

    @Test
    fun `the API docs are served`() {
        mockMvc.perform(get("/v3/api-docs")).andExpect(status().isOk).andExpect(jsonPath("$.paths['/api/v1/documents']").exists())
        // swagger-ui.html answers with a 302 redirect rather than the page itself.
        assertEquals(302, mockMvc.perform(get("/swagger-ui.html")).andReturn().response.status)
    }
}
