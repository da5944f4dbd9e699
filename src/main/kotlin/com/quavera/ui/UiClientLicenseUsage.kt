/*
 * Holds per-client-type license counts: activated, limit and available slots.
 */
package com.quavera.ui

import com.quavera.pairing.ClientType

data class UiClientLicenseUsage(
    val type: ClientType,
    val activated: Int,
    val limit: Int,
    val available: Int,
)
