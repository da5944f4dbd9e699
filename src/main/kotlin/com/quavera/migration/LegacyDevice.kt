/*
 * Sync name paired with Android ID, as parsed from users.dvc.
 */
package com.quavera.migration

data class LegacyDevice(
    val syncName: String,
    val androidId: String
)
