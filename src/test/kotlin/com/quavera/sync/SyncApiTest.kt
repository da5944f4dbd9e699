/*
 * Covers the public endpoints in demo mode and the full pairing handshake. A device posts a
 * pairing request with its own secret and gets an id and a confirmation code. The admin then
 * approves through the UI API with HTTP Basic, supplying that code, a client type and a sync name.
 * The device claims its credentials with the same secret, once only. A second device's approval is
 * then refused by the demo limit.
 */
package com.quavera.sync

import com.quavera.QuaveRaTestSupport
import com.quavera.license.DemoModeService
import java.nio.file.Files
import org.hamcrest.Matchers.containsString
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.http.MediaType
import org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status

class SyncApiTest : QuaveRaTestSupport() {
    @Test
    fun `health and server info in demo mode with its quota`() {
        // Health and server info answer without any signature or login.
        mockMvc.perform(get("/api/v1/health")).andExpect(status().isOk).andExpect(jsonPath("$.status").value("UP"))
        mockMvc.perform(get("/api/v1/server/info"))
            .andExpect(status().isOk)
            .andExpect(jsonPath("$.accessMode").value("DEMO"))
            .andExpect(jsonPath("$.demo.deviceLimit").value(DemoModeService.DEVICE_LIMIT))
            .andExpect(jsonPath("$.demo.exchangeLimit").value(DemoModeService.EXCHANGE_LIMIT))
    }

    @Test
    fun `pairing is approved by the admin and its credentials are claimed only once`() {
        // A 42-character pairing secret, reused for both pairing requests.
        val secret = "abcdefghijklmnopqrstuvwxyzABCDEF0123456789"
        val created = json(
            mockMvc.perform(
                post("/api/v1/pairing/requests").contentType(MediaType.APPLICATION_JSON)
                    .content("""{"deviceName":"Till","pairingSecret":"$secret","platform":"ANDROID","protocolVersion":"2"}"""),
            ).andExpect(status().isCreated).andReturn().response.contentAsString,
        )
        val id = created["pairingRequestId"].asText()
        // A code that cannot match is refused with 400 and does not spoil the request, since the
        // correct code approves it next.
        mockMvc.perform(
            post("/ui/api/pairing-requests/$id/approve").with(httpBasic(ADMIN_USER, ADMIN_PASSWORD))
                .contentType(MediaType.APPLICATION_JSON)
                .content("""{"confirmationCode":"000000x","clientType":"FULL","syncName":"till"}"""),
        ).andExpect(status().isBadRequest).andExpect(jsonPath("$.code").value("PAIRING_CONFIRMATION_CODE_INVALID"))
        mockMvc.perform(
            post("/ui/api/pairing-requests/$id/approve").with(httpBasic(ADMIN_USER, ADMIN_PASSWORD))
                .contentType(MediaType.APPLICATION_JSON)
                .content("""{"confirmationCode":"${created["confirmationCode"].asText()}","clientType":"FULL","syncName":"till"}"""),
        ).andExpect(status().isOk).andExpect(jsonPath("$.status").value("APPROVED"))
        // The device polls its request status without credentials and sees the approval.
        mockMvc.perform(get("/api/v1/pairing/requests/$id")).andExpect(jsonPath("$.status").value("APPROVED"))
        // Built once and sent twice: only the first claim returns a device secret.
        val claim = post("/api/v1/pairing/requests/$id/claim").contentType(MediaType.APPLICATION_JSON)
            .content("""{"pairingSecret":"$secret"}""")
        mockMvc.perform(claim).andExpect(status().isOk).andExpect(jsonPath("$.deviceSecret").isNotEmpty)
        mockMvc.perform(claim).andExpect(status().isBadRequest)
            .andExpect(jsonPath("$.code").value("PAIRING_CREDENTIALS_ALREADY_CLAIMED"))
        // Demo mode allows one device only.
        val second = json(
            mockMvc.perform(
                post("/api/v1/pairing/requests").contentType(MediaType.APPLICATION_JSON)
                    .content("""{"deviceName":"Second","pairingSecret":"$secret","platform":"IOS","protocolVersion":"2"}"""),
            ).andReturn().response.contentAsString,
        )
        // The second request was still created and returned a code. The limit is enforced at
        // approval, and only the error code is asserted, not the HTTP status.
        mockMvc.perform(
            post("/ui/api/pairing-requests/${second["pairingRequestId"].asText()}/approve").with(httpBasic(ADMIN_USER, ADMIN_PASSWORD))
                .contentType(MediaType.APPLICATION_JSON)
                .content("""{"confirmationCode":"${second["confirmationCode"].asText()}","clientType":"LITE","syncName":"second"}"""),
        ).andExpect(jsonPath("$.code").value("DEMO_DEVICE_LIMIT_EXCEEDED"))
    }
}
