package com.quavera.migration

/**
 * Devices from LegacyImportParser.devices never have a blank androidId.
 */
internal data class LegacyDevice(
    val syncName: String,
    val androidId: String
)
