/*
 * Holds one named table of a sync document as rows of string maps.
 */
package com.quavera.sync

data class SyncDocumentTable(
    val name: String,
    val rows: List<Map<String, String>> = emptyList(),
)
