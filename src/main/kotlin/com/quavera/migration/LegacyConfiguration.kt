/*
 * Holds default inbox and outbox paths plus per-name routes, matched case-insensitively by
 * route().
 */
package com.quavera.migration

internal data class LegacyConfiguration(
    val defaults: LegacyPaths,
    val routes: Map<String, LegacyPaths>
) {
    fun route(syncName: String): LegacyPaths? =
        routes.entries.firstOrNull { it.key.equals(syncName, ignoreCase = true) }?.value
}
