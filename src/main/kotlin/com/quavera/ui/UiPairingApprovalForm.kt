/*
 * Bundles one pairing approval's request id, confirmation code, ClientType and sync name into a
 * single value.
 */
package com.quavera.ui

import com.quavera.pairing.ClientType

data class UiPairingApprovalForm(
    val requestId: String,
    val confirmationCode: String,
    val clientType: ClientType,
    val syncName: String,
)
