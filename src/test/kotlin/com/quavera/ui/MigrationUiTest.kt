package com.quavera.ui

import com.quavera.QuaveRaTestSupport
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.mock.web.MockHttpSession
import org.springframework.mock.web.MockMultipartFile
import org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl

class MigrationUiTest : QuaveRaTestSupport() {
    /** users.dvc: version 1, then name / Android id pairs as length-prefixed windows-1251 strings, XOR-ed with the key. */
    private fun usersDvc(vararg users: Pair<String, String>): ByteArray {
        val strings = users.flatMap { listOf(it.first, it.second) }.map { it.toByteArray(charset("windows-1251")) }
        val plain = ByteBuffer.allocate(4 + strings.sumOf { 4 + it.size }).order(ByteOrder.LITTLE_ENDIAN)
        plain.putInt(1)
        strings.forEach { plain.putInt(it.size).put(it) }
        val key = "dskjgfhHJdfsaHJUIREkbn.mansdfpUoijkdasHJBMNhjkljasdfmnbrewtHJoiuewrkljdasfBNGHhj".toByteArray()
        return plain.array().mapIndexed { i, b -> (b.toInt() xor key[i % key.size].toInt()).toByte() }.toByteArray()
    }

    @Test
    fun `a users dvc is previewed, imported and migration is turned on`() {
        val session = MockHttpSession()
        mockMvc.perform(
            multipart("/ui/settings/migration/preview")
                .file(MockMultipartFile("users", "users.dvc", "application/octet-stream", usersDvc("van-1" to "a1b2c3", "bad name" to "d4e5")))
                .session(session).with(admin()).with(csrf()),
        ).andExpect(redirectedUrl("/ui/settings/migration"))
        val preview = mockMvc.perform(get("/ui/settings/migration").session(session).with(admin()))
            .andReturn().response.contentAsString
        assertTrue("van-1" in preview && "The name cannot be used as a sync name." in preview && "name=\"type_0\"" in preview, preview)
        val token = Regex("name=\"token\" value=\"([^\"]+)\"").find(preview)!!.groupValues[1]

        val imported = mockMvc.perform(
            post("/ui/settings/migration/import").session(session).with(admin()).with(csrf())
                .param("token", token).param("selected", "0").param("type_0", "LITE"),
        ).andReturn()
        assertEquals("1 user imported.", imported.flashMap["message"])
        val enabled = submit("/ui/settings/migration/enable", "hours" to "1")
        assertEquals("Migration is on.", enabled.flashMap["message"])

        val html = page("/ui/settings/migration")
        assertTrue("van-1" in html && "Lite" in html && "Waiting for the device" in html && "Migration is on until" in html, html)
    }
}
