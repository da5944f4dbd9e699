/*
 * Holds the lease expiry parsed from a lease claim or renewal reply.
 */
package com.quavera.license

import java.time.Instant

data class LicensingInstanceLeaseResponse(
    val instanceLeaseExpiresAt: Instant,
)
