/*
 * Display label and absolute path string for one directory link.
 */
package com.quavera.ui

data class DirectoryEntryResponse(
    val name: String,
    val path: String,
)
