/*
 * Device platforms a pairing request can report, with OTHER for anything that is not Android or
 * iOS.
 */
package com.quavera.pairing

enum class ClientPlatform {
    ANDROID,
    IOS,
    OTHER
}
