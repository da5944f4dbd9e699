package com.quavera.security

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.core.userdetails.User
import org.springframework.security.core.userdetails.UserDetailsService
import org.springframework.security.core.userdetails.UsernameNotFoundException
import org.springframework.security.crypto.factory.PasswordEncoderFactories
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.security.web.SecurityFilterChain

@Configuration
class AdminSecurityConfig {
    @Bean
    fun passwordEncoder(): PasswordEncoder =
        PasswordEncoderFactories.createDelegatingPasswordEncoder()

    @Bean
    fun adminUserDetailsService(
        properties: AdminSecurityProperties,
        supportAccessService: SupportAccessService,
        passwordEncoder: PasswordEncoder,
    ): UserDetailsService {
        val rawPassword = properties.password
        val encodedAdminPassword = if (rawPassword.isNotBlank()) {
            passwordEncoder.encode(rawPassword)
        } else {
            null
        }
        return UserDetailsService { username ->
            when {
                username == properties.username && encodedAdminPassword != null ->
                    User.withUsername(username)
                        .password(encodedAdminPassword)
                        .roles("ADMIN")
                        .build()
                username == SupportAccessService.SUPPORT_USERNAME -> {
                    val passwordHash = supportAccessService.activePasswordHash()
                        ?: throw UsernameNotFoundException("Support access is not active")
                    User.withUsername(username)
                        .password(passwordHash)
                        .roles("SUPPORT")
                        .build()
                }
                else -> throw UsernameNotFoundException("Admin user not found")
            }
        }
    }

    @Bean
    fun adminSecurityFilterChain(
        http: HttpSecurity,
        properties: AdminSecurityProperties,
    ): SecurityFilterChain {
        http.authorizeHttpRequests { requests ->
            requests
                .requestMatchers("/assets/**", "/api/v1/**", "/actuator/**", "/swagger-ui.html", "/swagger-ui/**", "/v3/api-docs/**")
                .permitAll()
                .requestMatchers("/ui/settings/support/**")
                .hasRole("ADMIN")
                .requestMatchers("/ui/logs/clear")
                .hasRole("ADMIN")
                .requestMatchers("/", "/ui/**")
                .hasAnyRole("ADMIN", "SUPPORT")
                .anyRequest()
                .permitAll()
        }
        http.formLogin { login ->
            login.loginPage("/login")
                .defaultSuccessUrl("/ui/logs", false)
                .permitAll()
        }
        http.httpBasic {}
        http.csrf { csrf ->
            if (properties.csrfEnabled) {
                csrf.ignoringRequestMatchers("/api/v1/**", "/ui/api/**")
            } else {
                csrf.disable()
            }
        }
        http.logout { logout ->
            logout.logoutSuccessUrl("/login?logout")
        }
        return http.build()
    }
}
