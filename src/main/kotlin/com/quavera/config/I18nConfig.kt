/*
 * Registers BrowserCookieLocaleResolver as the application's locale resolver, plus an interceptor
 * that applies a lang request parameter through it.
 */
package com.quavera.config

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.web.servlet.LocaleResolver
import org.springframework.web.servlet.config.annotation.InterceptorRegistry
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer
import org.springframework.web.servlet.i18n.LocaleChangeInterceptor

@Configuration
class I18nConfig : WebMvcConfigurer {

    @Bean
    fun localeResolver(): LocaleResolver = BrowserCookieLocaleResolver()

    override fun addInterceptors(registry: InterceptorRegistry) {
        val interceptor = LocaleChangeInterceptor().apply {
            paramName = "lang"
            // A malformed lang value is skipped instead of raising an error. A valid one goes to
            // the resolver's setLocale, which stores it in the cookie.
            isIgnoreInvalidLocale = true
        }
        registry.addInterceptor(interceptor)
    }
}
