/*
 * Builds the web security setup: one filter chain that gates UI pages by role, accepts form login
 * and HTTP Basic, and applies CSRF checks depending on a property, plus a user lookup that knows
 * two accounts. The filter chain and the user lookup both read AdminSecurityProperties. The lookup
 * answers for the configured admin and for a support account whose password hash
 * SupportAccessService supplies.
 */
package com.quavera.security

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.http.HttpHeaders
import org.springframework.security.config.Customizer
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.core.userdetails.User
import org.springframework.security.core.userdetails.UserDetailsService
import org.springframework.security.core.userdetails.UsernameNotFoundException
import org.springframework.security.crypto.factory.PasswordEncoderFactories
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.security.web.SecurityFilterChain
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher
import org.springframework.security.web.util.matcher.AndRequestMatcher
import org.springframework.security.web.util.matcher.RequestHeaderRequestMatcher

@Configuration
class AdminSecurityConfig {
    @Bean
    fun adminSecurityFilterChain(
        http: HttpSecurity,
        properties: AdminSecurityProperties,
    ): SecurityFilterChain {
        http
            .authorizeHttpRequests { auth ->
                auth
                    .requestMatchers("/assets/**", "/api/v1/**", "/api/v2/**", "/actuator/**", "/swagger-ui.html", "/swagger-ui/**", "/v3/api-docs/**").permitAll()
                    .requestMatchers("/ui/settings/order-password").hasRole("ADMIN")
                    .requestMatchers("/ui/settings/migration", "/ui/settings/migration/**").hasRole("ADMIN")
                    .requestMatchers("/ui/settings/support/**").hasRole("ADMIN")
                    .requestMatchers("/ui/logs/clear").hasRole("ADMIN")
                    .requestMatchers("/ui/diagnostics/*/delete").hasRole("ADMIN")
                    .requestMatchers("/", "/ui/**").hasAnyRole("ADMIN", "SUPPORT")
                    .anyRequest().permitAll()
            }
            .formLogin { form ->
                form.loginPage("/login")
                // With alwaysUse false, a user sent to login from a protected page returns to that
                // page after signing in; only a direct login lands on /ui/logs.
                form.defaultSuccessUrl("/ui/logs", false)
                // Opens the login page and its processing URL to unauthenticated users, which the
                // login flow needs.
                form.permitAll()
            }
            .httpBasic(Customizer.withDefaults())
            .csrf { csrf ->
                if (properties.csrfEnabled) {
                    // The device API paths skip the CSRF token check. The UI API skips it only for
                    // calls that send their own Authorization header, which a forged browser
                    // request cannot add; session-cookie calls and form posts need the token.
                    csrf.ignoringRequestMatchers("/api/v1/**", "/api/v2/**")
                    csrf.ignoringRequestMatchers(
                        AndRequestMatcher(
                            PathPatternRequestMatcher.withDefaults().matcher("/ui/api/**"),
                            RequestHeaderRequestMatcher(HttpHeaders.AUTHORIZATION),
                        ),
                    )
                } else {
                    // With the property off, no request needs a CSRF token, including
                    // session-cookie form posts to the UI.
                    csrf.disable()
                }
            }
            .logout { logout -> logout.logoutSuccessUrl("/login?logout") }
        return http.build()
    }

    /**
     * Encoded hashes carry the scheme id in braces as a prefix, and matching picks the encoder by
     * that prefix, so hashes from different schemes can be checked by the same bean.
     */
    @Bean
    fun passwordEncoder(): PasswordEncoder = PasswordEncoderFactories.createDelegatingPasswordEncoder()

    @Bean
    fun adminUserDetailsService(
        properties: AdminSecurityProperties,
        supportAccessService: SupportAccessService,
        passwordEncoder: PasswordEncoder,
    ): UserDetailsService {
        // Hashed once when the bean is created, so a changed configured password needs a restart;
        // a blank password leaves this null, and the admin name then falls through to the support
        // check or the not-found error.
        val adminPasswordHash = properties.password
            .takeIf { it.isNotBlank() }
            ?.let(passwordEncoder::encode)
        return UserDetailsService { username ->
            if (username == properties.username && adminPasswordHash != null) {
                // roles() adds the ROLE_ prefix, giving ROLE_ADMIN, which is what hasRole("ADMIN")
                // checks.
                User.withUsername(username).password(adminPasswordHash).roles("ADMIN").build()
            } else if (username == SupportAccessService.SUPPORT_USERNAME) {
                // Read on every lookup, so turning support access on or off applies to the next
                // login without a restart; null means inactive, and the login fails as an unknown
                // user.
                val supportPasswordHash = supportAccessService.activePasswordHash()
                    ?: throw UsernameNotFoundException("Support access is not active")
                User.withUsername(username).password(supportPasswordHash).roles("SUPPORT").build()
            } else {
                throw UsernameNotFoundException("Admin user not found")
            }
        }
    }

}
