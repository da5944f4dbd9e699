package com.quavera.migration

/**
 * Null means absent or blank; the parser never stores blank paths.
 */
internal data class LegacyPaths(
    val inbox: String? = null,
    val outbox: String? = null
)
