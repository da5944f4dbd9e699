/*
 * Holds a table's name, source name and modification instant; the title may be omitted and is then
 * null.
 */
package com.quavera.sync

import java.time.Instant

data class OutboxTableResponse(
    val name: String,
    val sourceName: String,
    val modifiedAt: Instant,
    val title: String? = null,
)
