/*
 * Carries a policy's mode, derivation parameters and signature to devices.
 */
package com.quavera.settings

data class OrderSettingsPasswordPolicy(
    val mode: String,
    val iterations: Int,
    val saltHex: String,
    val verifierHex: String,
    val signature: String,
)
