/*
 * Immutable record of one activity entry; syncName may be null.
 */
package com.quavera.ui

data class UiActivityEvent(
    val createdAt: String,
    val level: String,
    val syncName: String?,
    val message: String,
)
