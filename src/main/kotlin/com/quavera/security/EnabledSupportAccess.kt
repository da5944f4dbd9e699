/*
 * Holds the plain generated support password from enable and the instant it stops working.
 */
package com.quavera.security

import java.time.Instant

data class EnabledSupportAccess(
    val password: String,
    val expiresAt: Instant,
)
