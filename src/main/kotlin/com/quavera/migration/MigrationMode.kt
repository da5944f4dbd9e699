/*
 * Holds whether migration mode is active and its stored expiry.
 */
package com.quavera.migration

import java.time.Instant

data class MigrationMode(val active: Boolean, val expiresAt: Instant?)
