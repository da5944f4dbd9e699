/*
 * Immutable pairing of a language tag with its display label.
 */
package com.quavera.ui

data class UiLanguage(
    val tag: String,
    val label: String,
)
