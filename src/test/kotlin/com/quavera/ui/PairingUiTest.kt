package com.quavera.ui

import com.quavera.QuaveRaTestSupport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.http.MediaType
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post

class PairingUiTest : QuaveRaTestSupport() {
    @Test
    fun `a pending request is approved with its confirmation code`() {
        val created = json(
            mockMvc.perform(
                post("/api/v1/pairing/requests").contentType(MediaType.APPLICATION_JSON)
                    .content("""{"deviceName":"Counter tablet","pairingSecret":"${"p".repeat(40)}","platform":"ANDROID","protocolVersion":"2"}"""),
            ).andReturn().response.contentAsString,
        )
        val id = created["pairingRequestId"].asText()
        val pending = page("/ui/pairing-requests")
        assertTrue("Counter tablet" in pending && "Waiting for approval" in pending && "/ui/pairing-requests/$id/approve" in pending, pending)

        val wrongCode = submit("/ui/pairing-requests/$id/approve", "confirmationCode" to "not-the-code", "clientType" to "FULL", "syncName" to "counter-1")
        assertEquals("The confirmation code is wrong.", wrongCode.flashMap["error"])
        // The entered values come back in the form after the failed attempt.
        assertTrue("value=\"counter-1\"" in page("/ui/pairing-requests", wrongCode.flashMap))

        val approved = submit("/ui/pairing-requests/$id/approve", "confirmationCode" to created["confirmationCode"].asText(), "clientType" to "FULL", "syncName" to "counter-1")
        assertEquals("The device is paired. It picks up its credentials by itself.", approved.flashMap["message"])
        val html = page("/ui/pairing-requests")
        assertTrue("Approved" in html && "counter-1 (Full)" in html, html)
    }
}
