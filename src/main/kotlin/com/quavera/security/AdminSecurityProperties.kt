/*
 * Binds settings under the quavera.admin prefix: admin login name, password and whether CSRF
 * protection is on.
 */
package com.quavera.security

import org.springframework.boot.context.properties.ConfigurationProperties

@ConfigurationProperties(prefix = "quavera.admin")
class AdminSecurityProperties {
    var username: String = "admin"
    var password: String = ""
    var csrfEnabled: Boolean = true
}
