/*
 * Carries the license details for a paired client; the revision may be null, while both timestamps
 * are required.
 */
package com.quavera.pairing

import java.time.Instant

data class PairedClientLicenseResponse(
    val licenseId: String,
    val customerName: String,
    val serverId: String,
    val revision: Int?,
    val issuedAt: Instant,
    val expiresAt: Instant,
)
