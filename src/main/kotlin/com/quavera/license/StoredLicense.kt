/*
 * Holds one stored license with its validity deadlines and per-client limits, and decides from its
 * status and two deadlines whether it is usable at a given instant.
 */
package com.quavera.license

import com.quavera.pairing.ClientType
import java.time.Instant

data class StoredLicense(
    val licenseId: String,
    val activationId: String?,
    val customerName: String,
    val serverId: String,
    val status: String,
    val revision: Int?,
    val issuedAt: Instant,
    val refreshAfter: Instant?,
    val onlineValidUntil: Instant?,
    val offlineValidUntil: Instant,
    val licenseExpiresAt: Instant,
    val lastRenewalAttemptAt: Instant? = null,
    val lastRenewalError: String? = null,
    val clientLimits: Map<ClientType, Int>
) {
    /**
     * Both deadlines are exclusive, so a license whose offlineValidUntil equals now is already
     * unusable; refreshAfter and onlineValidUntil play no part here.
     */
    fun usableAt(now: Instant): Boolean =
        status == STATUS_ACTIVE && offlineValidUntil.isAfter(now) && licenseExpiresAt.isAfter(now)

    companion object {
        const val STATUS_ACTIVE = "ACTIVE"
    }
}
