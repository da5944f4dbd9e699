/*
 * Holds one setting's key and value, plus a label and description.
 */
package com.quavera.settings

/**
 * As a data class, equality and hashing cover all four fields, not just key.
 */
data class AppSetting(
    val key: String,
    val value: String,
    val label: String,
    val description: String,
)
