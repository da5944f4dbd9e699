/*
 * One preview row: a legacy device, its paths and an optional reason.
 */
package com.quavera.ui

import com.quavera.migration.LegacyDevice
import com.quavera.migration.LegacyPaths

data class MigrationPreviewRow(
    val device: LegacyDevice,
    val paths: LegacyPaths,
    val reason: String?,
)
