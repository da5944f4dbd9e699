/*
 * Tests the form login, the split between the administrator and the temporary support account, and
 * the language switch. Support login works only between enable() and disable() on
 * SupportAccessService, using the password enable() returns. The session from that login is reused
 * to probe which pages and actions the SUPPORT role may reach.
 */
package com.quavera.ui

import com.quavera.QuaveRaTestSupport
import com.quavera.security.SupportAccessService
import org.hamcrest.Matchers.containsString
import org.hamcrest.Matchers.not
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.mock.web.MockHttpSession
import org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestBuilders.formLogin
import org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf
import org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.authenticated
import org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.unauthenticated
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.content
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status

class AccessAndLanguageUiTest : QuaveRaTestSupport() {
    @Autowired
    lateinit var supportAccessService: SupportAccessService

    @Test
    fun `the login page refuses a wrong password and lets the administrator in`() {
        mockMvc.perform(get("/login")).andExpect(status().isOk).andExpect(content().string(containsString("name=\"username\"")))
        // A wrong password redirects back to /login?error, while the right one authenticates with
        // role ADMIN and lands on the activity log.
        mockMvc.perform(formLogin("/login").user(ADMIN_USER).password("wrong"))
            .andExpect(unauthenticated())
            .andExpect(redirectedUrl("/login?error"))
        mockMvc.perform(formLogin("/login").user(ADMIN_USER).password(ADMIN_PASSWORD))
            .andExpect(authenticated().withRoles("ADMIN"))
            .andExpect(redirectedUrl("/ui/logs"))
    }

    @Test
    fun `support signs in only while support access is on and stays out of admin-only pages`() {
        // Before support access is enabled, the support user is refused whatever password is
        // given.
        mockMvc.perform(formLogin("/login").user("support").password("anything")).andExpect(unauthenticated())
        val password = supportAccessService.enable(1).password
        val session = mockMvc.perform(formLogin("/login").user("support").password(password))
            .andExpect(authenticated().withRoles("SUPPORT"))
            .andReturn().request.session as MockHttpSession
        // Support sees the log page but without the clear link. The migration settings page and
        // the clear POST itself return 403.
        mockMvc.perform(get("/ui/logs").session(session))
            .andExpect(status().isOk)
            .andExpect(content().string(containsString("Activity log")))
            .andExpect(content().string(not(containsString("/ui/logs/clear"))))
        mockMvc.perform(get("/ui/settings/migration").session(session)).andExpect(status().isForbidden)
        // The CSRF token is included so the 403 comes from the role check rather than a missing
        // token.
        mockMvc.perform(post("/ui/logs/clear").session(session).with(csrf())).andExpect(status().isForbidden)
        supportAccessService.disable()
        // After disable() the same password stops working, so it is valid only while access is on.
        mockMvc.perform(formLogin("/login").user("support").password(password)).andExpect(unauthenticated())
    }

    @Test
    fun `the language switch renders the page in Ukrainian and keeps the other query parameters`() {
        // lang=uk renders the expected Ukrainian labels. The switch-back link keeps tab=folders,
        // sets lang=en and escapes & as &amp; inside the attribute.
        val html = page("/ui/settings?lang=uk&tab=folders")
        listOf("Налаштування", "Папка вхідних за замовчуванням", "Вийти", "href=\"/ui/settings?tab=folders&amp;lang=en\"")
            .forEach { assertTrue(it in html, it) }
    }
}
