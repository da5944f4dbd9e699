/*
 * Holds one name and value pair of a request's query string.
 */
package com.quavera.ui

data class UiQueryParameter(
    val name: String,
    val value: String,
)
