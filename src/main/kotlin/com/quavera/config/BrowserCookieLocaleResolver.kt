/*
 * Picks each request's locale by trying, in order, a lang query parameter, the QUAVERA_LANG
 * cookie, then the browser's Accept-Language preferences, and finally English. Every candidate
 * must match a supported language. setLocale writes the chosen tag into that same cookie, so later
 * requests pick it up at the second step.
 */
package com.quavera.config

import jakarta.servlet.http.Cookie
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.web.servlet.LocaleResolver
import java.util.Locale

class BrowserCookieLocaleResolver : LocaleResolver {

    override fun resolveLocale(request: HttpServletRequest): Locale {
        // An unsupported or malformed value falls through to the cookie check instead of ending
        // resolution.
        request.getParameter("lang")?.let { requested ->
            requested.toSupportedLocale()?.let { return it }
        }

        request.cookies?.find { it.name == LOCALE_COOKIE_NAME }?.value?.let { cookieValue ->
            cookieValue.toSupportedLocale()?.let { return it }
        }

        val header = request.getHeader("Accept-Language")
        // Without the header, request.locales yields the server's default locale, so this blank
        // check keeps that default from being matched.
        if (!header.isNullOrBlank()) {
            val locales = request.locales
            while (locales.hasMoreElements()) {
                locales.nextElement().toSupportedLocale()?.let { return it }
            }
        }

        return DEFAULT_LOCALE
    }

    override fun setLocale(request: HttpServletRequest, response: HttpServletResponse?, locale: Locale?) {
        // With no response there is nowhere to write the cookie, so the call does nothing.
        val resolvedResponse = response ?: return
        val targetLocale = locale?.toSupportedLocale() ?: DEFAULT_LOCALE
        val cookie = Cookie(LOCALE_COOKIE_NAME, targetLocale.toLanguageTag()).apply {
            path = "/"
            maxAge = LOCALE_COOKIE_MAX_AGE_SECONDS
            isHttpOnly = false
            secure = request.isSecure
        }
        resolvedResponse.addCookie(cookie)
    }

    private fun String.toSupportedLocale(): Locale? =
        Locale.forLanguageTag(this).toSupportedLocale()

    /**
     * Only the language is compared, so a tag such as uk-UA resolves to the plain uk locale and
     * its region is dropped.
     */
    private fun Locale.toSupportedLocale(): Locale? =
        SUPPORTED_LOCALES.firstOrNull { supportedLocale ->
            supportedLocale.language == language
        }

    companion object {
        const val LOCALE_COOKIE_NAME = "QUAVERA_LANG"

        /**
         * One 365-day year, which is 31,536,000 seconds.
         */
        private const val LOCALE_COOKIE_MAX_AGE_SECONDS = 60 * 60 * 24 * 365
        val DEFAULT_LOCALE: Locale = Locale.ENGLISH
        val SUPPORTED_LOCALES: List<Locale> = listOf(Locale.ENGLISH, Locale.forLanguageTag("uk"))
    }
}
