/*
 * Optional inbox and outbox paths; null means absent or blank.
 */
package com.quavera.migration

data class LegacyPaths(
    val inbox: String? = null,
    val outbox: String? = null
)
