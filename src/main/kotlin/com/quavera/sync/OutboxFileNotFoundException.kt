/*
 * Runtime exception naming a missing outbox file, with fixed code OUTBOX_FILE_NOT_FOUND.
 */
package com.quavera.sync

class OutboxFileNotFoundException(name: String) : RuntimeException("Outbox file not found: $name") {
    val code = "OUTBOX_FILE_NOT_FOUND"
}
