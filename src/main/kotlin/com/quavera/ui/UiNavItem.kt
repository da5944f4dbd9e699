/*
 * Groups three strings (id, label and href) into one immutable value, compared by content as a
 * data class.
 */
package com.quavera.ui

data class UiNavItem(
    val id: String,
    val label: String,
    val href: String,
)
