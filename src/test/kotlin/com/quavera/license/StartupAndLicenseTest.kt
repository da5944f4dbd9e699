/*
 * Checks what the running application records at startup and how it behaves with no license. The
 * schema version row and the startup event must already be in the database. A forced renewal must
 * report NO_LICENSE while the server info endpoint still reports DEMO access.
 */
package com.quavera.license

import com.quavera.QuaveRaTestSupport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath

class StartupAndLicenseTest : QuaveRaTestSupport() {
    @Autowired
    lateinit var licenseService: LicenseService

    @Test
    fun `the schema is set up and the start is recorded in the activity log`() {
        // The version is stored as text, so it is compared with the string "13" rather than a
        // number.
        assertEquals("13", jdbcTemplate.queryForObject("select value from app_metadata where key = 'schema.version'", String::class.java))
        assertTrue("application.started" in jdbcTemplate.queryForList("select event_code from activity_events", String::class.java))
    }

    @Test
    fun `renewal finds no license and the server stays in demo mode`() {
        // force = true makes the renewal run now, so the result does not depend on when a renewal
        // is due.
        assertEquals(LicenseRenewalStatus.NO_LICENSE, licenseService.renewIfDue(force = true).status)
        mockMvc.perform(get("/api/v1/server/info")).andExpect(jsonPath("$.accessMode").value("DEMO"))
    }
}
