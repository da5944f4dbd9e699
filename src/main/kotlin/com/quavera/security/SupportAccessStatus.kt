/*
 * Snapshot of the support grant; its timestamps stay null when no grant row exists.
 */
package com.quavera.security

import java.time.Instant

data class SupportAccessStatus(
    val active: Boolean,
    val createdAt: Instant? = null,
    val expiresAt: Instant? = null,
    val revokedAt: Instant? = null,
)
