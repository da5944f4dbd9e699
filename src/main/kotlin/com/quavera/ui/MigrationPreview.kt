/*
 * Holds a migration preview token, its per-device rows and default legacy paths.
 */
package com.quavera.ui

import com.quavera.migration.LegacyPaths

data class MigrationPreview(
    val token: String,
    val rows: List<MigrationPreviewRow>,
    val defaults: LegacyPaths,
)
