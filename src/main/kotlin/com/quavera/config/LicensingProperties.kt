/*
 * Binds the quavera.licensing settings: the licensing service base URL, a 5-second connect timeout
 * and a 10-second read timeout.
 */
package com.quavera.config

import org.springframework.boot.context.properties.ConfigurationProperties
import java.time.Duration

@ConfigurationProperties(prefix = "quavera.licensing")
class LicensingProperties {

    companion object {
        const val DEFAULT_BASE_URL = "https://licensing.vendor.example"
    }

    var baseUrl: String = DEFAULT_BASE_URL

    var connectTimeout: Duration = Duration.ofSeconds(5)

    var readTimeout: Duration = Duration.ofSeconds(10)
}
