/*
 * Holds one diagnostic report's id, device, sync name, creation instant and byte size.
 */
package com.quavera.storage

import java.time.Instant

data class DiagnosticReport(
    val id: String,
    val deviceId: String,
    val syncName: String,
    val createdAt: Instant,
    val sizeBytes: Long,
)
