/*
 * Holds the last successful lease time and the last error text, both nullable.
 */
package com.quavera.license

import java.time.Instant

data class StoredInstanceLeaseState(
    val lastSuccessAt: Instant?,
    val lastError: String?,
)
