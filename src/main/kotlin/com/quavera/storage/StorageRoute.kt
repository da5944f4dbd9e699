/*
 * Holds one sync's optional custom inbox and outbox paths beside the resolved paths, and labels
 * which were customised.
 */
package com.quavera.storage

import java.nio.file.Path

data class StorageRoute(
    val syncName: String,
    val inboxPath: String?,
    val outboxPath: String?,
    val effectiveInboxPath: Path,
    val effectiveOutboxPath: Path
) {
    /**
     * Checked in order, so both paths set gives customBoth, never customInbox; status below
     * mirrors this order.
     */
    val statusCode: String
        get() = when {
            inboxPath != null && outboxPath != null -> "customBoth"
            inboxPath != null -> "customInbox"
            outboxPath != null -> "customOutbox"
            else -> "default"
        }

    val status: String
        get() = when {
            inboxPath != null && outboxPath != null -> "Custom inbox & outbox"
            inboxPath != null -> "Custom inbox"
            outboxPath != null -> "Custom outbox"
            else -> "Default"
        }
}
