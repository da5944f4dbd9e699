/*
 * Checks the gate in front of signed device requests. A device stops being accepted once revoked.
 * In demo mode, exchanges are counted per session and refused when the counter reaches the limit.
 * The quota test edits the app_metadata keys directly to reach the limit without making that many
 * requests, and deletes the counter at the end so later tests start from zero.
 */
package com.quavera.sync

import com.quavera.QuaveRaTestSupport
import com.quavera.license.DemoModeService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status

class SyncGateTest : QuaveRaTestSupport() {
    @Test
    fun `a revoked device is refused`() {
        val device = pairOnlyDevice("revoked")
        mockMvc.perform(signed(device, "GET", "/api/v1/files")).andExpect(status().isOk)
        // Revocation goes through the service directly. The same credentials that passed a moment
        // earlier now get 401.
        pairingService.revokeDevice(device.deviceId)
        mockMvc.perform(signed(device, "GET", "/api/v1/files")).andExpect(status().isUnauthorized)
    }

    @Test
    fun `demo exchanges are counted per session and refused once used up`() {
        val device = pairOnlyDevice("quota")
        mockMvc.perform(signed(device, "GET", "/api/v1/files")).andExpect(status().isOk)
        // Two requests in the same demo session count as a single exchange, so the counter reads
        // "1".
        mockMvc.perform(signed(device, "GET", "/api/v1/files")).andExpect(status().isOk)
        val used = jdbcTemplate.queryForObject("select value from app_metadata where key = ?", String::class.java, DemoModeService.EXCHANGES_USED_KEY)
        assertEquals("1", used)
        jdbcTemplate.update(
            "update app_metadata set value = ? where key = ?",
            DemoModeService.EXCHANGE_LIMIT.toString(), DemoModeService.EXCHANGES_USED_KEY,
        )
        // With the session expiry removed, the next request opens a new session. That session is
        // counted against the limit set above, so the request is refused.
        jdbcTemplate.update("delete from app_metadata where key = ?", DemoModeService.SESSION_EXPIRES_AT_KEY)
        mockMvc.perform(signed(device, "GET", "/api/v1/files"))
            .andExpect(status().isForbidden)
            .andExpect(jsonPath("$.code").value("DEMO_EXCHANGE_LIMIT_EXCEEDED"))
        jdbcTemplate.update("delete from app_metadata where key = ?", DemoModeService.EXCHANGES_USED_KEY)
    }
}
