/*
 * Response body for one listing; truncated is set when children exceeded the cap.
 */
package com.quavera.ui

data class DirectoryListingResponse(
    val path: String,
    val parentPath: String?,
    val breadcrumbs: List<DirectoryEntryResponse>,
    val favorites: List<DirectoryEntryResponse>,
    val directories: List<DirectoryEntryResponse>,
    val truncated: Boolean,
)
