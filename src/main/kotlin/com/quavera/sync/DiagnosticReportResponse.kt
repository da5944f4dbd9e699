/*
 * Reply naming a saved diagnostic report's id and receipt time.
 */
package com.quavera.sync

import java.time.Instant

data class DiagnosticReportResponse(
    val reportId: String,
    val receivedAt: Instant
)
