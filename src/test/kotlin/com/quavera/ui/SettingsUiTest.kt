package com.quavera.ui

import com.quavera.QuaveRaTestSupport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SettingsUiTest : QuaveRaTestSupport() {
    @Test
    fun `the folders and the order settings password are saved`() {
        assertTrue("value=\"${dataDirectory.resolve("inbox")}\"" in page("/ui/settings"))
        val inbox = dataDirectory.resolve("new-inbox")
        val saved = submit(
            "/ui/settings",
            "inboxDirectory" to inbox.toString(),
            "outboxDirectory" to dataDirectory.resolve("outbox").toString(),
            "imagesDirectory" to "",
        )
        assertEquals("Settings saved.", saved.flashMap["message"])
        assertTrue("value=\"$inbox\"" in page("/ui/settings"))

        val password = submit("/ui/settings/order-password", "password" to "1234", "confirmation" to "1234")
        assertEquals("The order settings password is saved. Devices use it from their next sync.", password.flashMap["message"])
        assertTrue("Devices ask for the password set here" in page("/ui/settings"))
    }

    @Test
    fun `support access shows its password once and can be turned off`() {
        val enabled = submit("/ui/settings/support/enable", "durationHours" to "8")
        val password = enabled.flashMap["supportPassword"] as String
        val once = page("/ui/settings", enabled.flashMap)
        assertTrue(password in once && "Support access is on until" in once, once)
        val later = page("/ui/settings")
        assertFalse(password in later)
        assertTrue("Support access is on until" in later)

        submit("/ui/settings/support/disable")
        assertTrue("Support access is off." in page("/ui/settings"))
    }
}
