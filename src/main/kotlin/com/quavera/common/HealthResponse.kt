/*
 * Bundles a status, a service name and an Instant timestamp.
 */
package com.quavera.common

import java.time.Instant

data class HealthResponse(
    val status: String,
    val service: String,
    val timestamp: Instant,
)
