/*
 * Pairs a document type and payload string with an optional document id, which defaults to null.
 */
package com.quavera.sync

data class SyncDocumentRequest(
    val documentType: String,
    val documentId: String? = null,
    val payload: String,
)
