/*
 * Thrown when a paired device lookup fails, with the device id in its message.
 */
package com.quavera.pairing

class PairedDeviceNotFoundException(deviceId: String) : RuntimeException("Paired device not found: $deviceId") {
    /**
     * Fixed error code shared by every instance.
     */
    val code: String = "DEVICE_NOT_FOUND"
}
