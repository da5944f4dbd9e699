/*
 * Carries one document revision: fields and tables, both defaulting to empty.
 */
package com.quavera.sync

data class SyncDocumentV2Request(
    val documentId: String,
    val documentType: String,
    val revision: Long,
    val fields: Map<String, String> = emptyMap(),
    val tables: List<SyncDocumentTable> = emptyList(),
)
