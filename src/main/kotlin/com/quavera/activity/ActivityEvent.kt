/*
 * Holds one stored activity row, including its event code and its arguments as strings.
 */
package com.quavera.activity

data class ActivityEvent(
    val id: Long,
    val createdAt: String,
    val level: String,
    val syncName: String?,
    val message: String,
    val eventCode: String?,
    val eventArgs: List<String>
)
