/*
 * Carries demo-mode limits, usage counts and session duration in seconds.
 */
package com.quavera.common

data class DemoModeResponse(
    val deviceLimit: Int,
    val exchangeLimit: Int,
    val exchangesUsed: Int,
    val exchangesRemaining: Int,
    val sessionDurationSeconds: Long,
)
