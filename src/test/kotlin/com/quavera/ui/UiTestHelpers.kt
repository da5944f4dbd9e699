package com.quavera.ui

import com.quavera.QuaveRaTestSupport
import org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf
import org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user
import org.springframework.test.web.servlet.MvcResult
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post
import org.springframework.test.web.servlet.request.RequestPostProcessor
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status

/** The administrator as the security context sees them after a form login. */
fun admin(): RequestPostProcessor = user(QuaveRaTestSupport.ADMIN_USER).roles("ADMIN")

/** Renders a UI page as the administrator and returns its HTML; flash attributes of a redirect can be carried in. */
fun QuaveRaTestSupport.page(path: String, flash: Map<String, Any?> = emptyMap()): String =
    mockMvc.perform(get(path).with(admin()).apply { if (flash.isNotEmpty()) flashAttrs(flash) })
        .andExpect(status().isOk)
        .andReturn().response.contentAsString

/** Posts a UI form as the administrator, with its CSRF token, and expects the redirect back to a page. */
fun QuaveRaTestSupport.submit(path: String, vararg fields: Pair<String, String>): MvcResult =
    mockMvc.perform(
        post(path).with(admin()).with(csrf()).apply { fields.forEach { (name, value) -> param(name, value) } },
    ).andExpect(status().is3xxRedirection).andReturn()
