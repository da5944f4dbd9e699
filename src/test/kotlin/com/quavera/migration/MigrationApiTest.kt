/*
 * Drives the legacy-device migration endpoint through its gates. A device imported as a candidate
 * is refused while migration mode is off. It migrates once after the mode is enabled, and any
 * later attempt is refused as already completed. A second test moves the mode's expiry into the
 * past and calls expire() directly, so no scheduler is involved.
 */
package com.quavera.migration

import com.quavera.QuaveRaTestSupport
import com.quavera.pairing.ClientType
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.MediaType
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status

class MigrationApiTest : QuaveRaTestSupport() {
    @Autowired
    lateinit var migrationService: LegacyMigrationService

    @Autowired
    lateinit var migrationMode: MigrationModeService

    /**
     * Every call targets the same imported candidate, old1/a1b2; only the migration secret varies.
     */
    private fun migrate(secret: String) = post("/api/v1/pairing/migrations").contentType(MediaType.APPLICATION_JSON)
        .content("""{"legacySyncName":"old1","legacyAndroidId":"a1b2","migrationSecret":"$secret","deviceName":"Old","platform":"ANDROID","protocolVersion":"2"}""")

    @Test
    fun `an imported legacy device migrates only while migration mode is on`() {
        val secret = "m".repeat(40)
        // The LITE client type given here is what the successful migration reports back as
        // clientType.
        migrationService.importCandidates(listOf(MigrationImportRow(LegacyDevice("old1", "a1b2"), ClientType.LITE, null)), null, "admin")
        mockMvc.perform(migrate(secret)).andExpect(status().isConflict).andExpect(jsonPath("$.code").value("MIGRATION_DISABLED"))
        migrationMode.enable(1, "admin")
        mockMvc.perform(migrate(secret)).andExpect(status().isOk)
            .andExpect(jsonPath("$.syncName").value("old1"))
            .andExpect(jsonPath("$.clientType").value("LITE"))
            .andExpect(jsonPath("$.deviceSecret").isNotEmpty)
        // A different secret gets MIGRATION_ALREADY_COMPLETED rather than another refusal, so
        // completion is reported whatever secret is sent.
        mockMvc.perform(migrate("x".repeat(40))).andExpect(status().isConflict)
            .andExpect(jsonPath("$.code").value("MIGRATION_ALREADY_COMPLETED"))
    }

    @Test
    fun `migration mode expires on its own`() {
        migrationMode.enable(1, "admin")
        // Backdates the expiry of row id 1 by five seconds, written as an ISO-8601 instant string,
        // so the following expire() call finds the mode past due.
        jdbcTemplate.update("update legacy_migration_mode set expires_at = ? where id = 1", Instant.now().minusSeconds(5).toString())
        migrationMode.expire()
        assertFalse(migrationMode.status().active)
        // assertFalse on none() asserts that at least one migration.expired event was logged.
        assertFalse(jdbcTemplate.queryForList("select event_code from activity_events", String::class.java).none { it == "migration.expired" })
    }
}
