/*
 * Tests the devices page for a freshly paired device. It covers listing with its folder route,
 * saving a per-device inbox, reporting a folder that cannot be created, and revoking. A new device
 * is paired before each test with a nanoTime suffix so sync names differ between tests. Form posts
 * go through submit(), and outcomes are read from the flash attributes and the re-rendered page.
 */
package com.quavera.ui

import com.quavera.QuaveRaTestSupport
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status

class DevicesUiTest : QuaveRaTestSupport() {
    private lateinit var device: DeviceCredentials

    @BeforeEach
    fun pairOneDevice() {
        device = pairOnlyDevice("van-${System.nanoTime()}")
    }

    @Test
    fun `a paired device is listed with its route and gets its own inbox`() {
        val before = page("/ui/devices")
        assertTrue(device.syncName in before && "Default folders" in before && "Inbox: ${dataDirectory.resolve("inbox")}" in before, before)

        val inbox = dataDirectory.resolve("van-inbox")
        // The inbox becomes van-inbox under the data directory. The empty outboxPath keeps the
        // default outbox, as the page then shows.
        val saved = submit("/ui/devices/${device.deviceId}/storage", "inboxPath" to inbox.toString(), "outboxPath" to "")
        assertEquals("Folders saved for ${device.syncName}.", saved.flashMap["message"])
        val after = page("/ui/devices")
        assertTrue("Own inbox folder</strong>" in after && "Inbox: $inbox" in after && "Outbox: ${dataDirectory.resolve("outbox")}" in after, after)
        val upload = """{"documentType":"order","payload":"<o/>"}""".toByteArray()
        // A document uploaded after the change is written to the device's own inbox, not the
        // default one.
        val name = json(mockMvc.perform(signed(device, "POST", "/api/v1/documents", upload)).andReturn().response.contentAsString)["name"].asText()
        assertTrue(Files.isRegularFile(inbox.resolve(name)))
    }

    @Test
    fun `a folder that cannot be created is reported`() {
        val file = Files.createTempFile(dataDirectory, "plain", ".txt")
        // A path under a regular file cannot be created as a directory. The save fails, the error
        // names that path, and the device keeps its default folders.
        val refused = submit("/ui/devices/${device.deviceId}/storage", "inboxPath" to file.resolve("sub").toString(), "outboxPath" to "")
        assertTrue((refused.flashMap["error"] as String).contains(file.resolve("sub").toString()))
        assertTrue("Default folders" in page("/ui/devices"))
    }

    @Test
    fun `revoking a device marks it revoked`() {
        val revoked = submit("/ui/devices/${device.deviceId}/revoke")
        assertEquals("Device ${device.syncName} is revoked and can no longer sync.", revoked.flashMap["message"])
        // Cuts out this device's table row, from its bold sync name to the end of the row.
        val row = page("/ui/devices").substringAfter("<strong>${device.syncName}</strong>").substringBefore("</tr>")
        // A revoked row shows the revoked state and no longer offers the revoke or folder actions.
        assertTrue("Revoked " in row && "/revoke" !in row && "/storage" !in row, row)
        mockMvc.perform(signed(device, "GET", "/api/v1/files")).andExpect(status().isUnauthorized)
    }
}
