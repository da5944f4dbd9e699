package com.quavera.config

import org.springframework.boot.context.properties.ConfigurationProperties

@ConfigurationProperties(prefix = "quavera")
class QuaveRaProperties {
    /**
     * Bound from quavera.dev and false unless configuration sets it.
     */
    var dev: Boolean = false
}
