/*
 * The three client types an admin picks from when approving a pairing request.
 */
package com.quavera.pairing

enum class ClientType {
    FULL,
    MEDIUM,
    LITE
}
