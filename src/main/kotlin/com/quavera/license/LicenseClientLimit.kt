/*
 * Pairs a client type with an integer limit, compared by value.
 */
package com.quavera.license

import com.quavera.pairing.ClientType

data class LicenseClientLimit(
    val type: ClientType,
    val limit: Int
)
