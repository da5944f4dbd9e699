package com.quavera.sync

import com.quavera.QuaveRaTestSupport
import com.quavera.license.DemoModeService
import com.quavera.pairing.PairingService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status

class SyncGateTest : QuaveRaTestSupport() {
    @Autowired
    lateinit var pairingService: PairingService

    private fun freshDevice(syncName: String): DeviceCredentials {
        // Demo mode has one device slot, so the devices of earlier tests give theirs up.
        pairingService.listPairedDevices().forEach { pairingService.revokeDevice(it.deviceId) }
        return pairDevice(syncName)
    }

    @Test
    fun `a revoked device is refused`() {
        val device = freshDevice("revoked")
        mockMvc.perform(signed(device, "GET", "/api/v1/files")).andExpect(status().isOk)
        pairingService.revokeDevice(device.deviceId)
        mockMvc.perform(signed(device, "GET", "/api/v1/files")).andExpect(status().isUnauthorized)
    }

    @Test
    fun `demo exchanges are counted per session and refused once used up`() {
        val device = freshDevice("quota")
        mockMvc.perform(signed(device, "GET", "/api/v1/files")).andExpect(status().isOk)
        mockMvc.perform(signed(device, "GET", "/api/v1/files")).andExpect(status().isOk)
        val used = jdbcTemplate.queryForObject("select value from app_metadata where key = ?", String::class.java, DemoModeService.EXCHANGES_USED_KEY)
        assertEquals("1", used)
        jdbcTemplate.update(
            "update app_metadata set value = ? where key = ?",
            DemoModeService.EXCHANGE_LIMIT.toString(), DemoModeService.EXCHANGES_USED_KEY,
        )
        jdbcTemplate.update("delete from app_metadata where key = ?", DemoModeService.SESSION_EXPIRES_AT_KEY)
        mockMvc.perform(signed(device, "GET", "/api/v1/files"))
            .andExpect(status().isForbidden)
            .andExpect(jsonPath("$.code").value("DEMO_EXCHANGE_LIMIT_EXCEEDED"))
        jdbcTemplate.update("delete from app_metadata where key = ?", DemoModeService.EXCHANGES_USED_KEY)
    }
}
