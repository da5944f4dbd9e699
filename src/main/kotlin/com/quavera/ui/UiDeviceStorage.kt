/*
 * Pairs one paired device with its storage route and status text.
 */
package com.quavera.ui

import com.quavera.pairing.PairedDeviceResponse
import com.quavera.storage.StorageRoute

data class UiDeviceStorage(
    val device: PairedDeviceResponse,
    val storage: StorageRoute,
    val storageStatus: String,
)
