/*
 * Runtime exception carrying a message and an error code, defaulting to SYNC_REQUEST_INVALID.
 */
package com.quavera.sync

class InvalidSyncRequestException(message: String, val code: String = "SYNC_REQUEST_INVALID") : RuntimeException(message)
