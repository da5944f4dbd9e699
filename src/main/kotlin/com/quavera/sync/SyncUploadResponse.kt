/*
 * Holds a stored upload's name, size and storage instant as one immutable value.
 */
package com.quavera.sync

import java.time.Instant

/**
 * Equality and hashing compare all three fields.
 */
data class SyncUploadResponse(
    val name: String,
    val size: Long,
    val storedAt: Instant,
)
