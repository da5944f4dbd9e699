/*
 * Result of a V2 document save, naming the stored file and acceptance time.
 */
package com.quavera.sync

import java.time.Instant

data class SyncDocumentV2Response(
    val documentId: String,
    val revision: Long,
    val status: String,
    val legacyFileName: String,
    val acceptedAt: Instant,
)
