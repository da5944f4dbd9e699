/*
 * Defines the four states a pairing request's status can take.
 */
package com.quavera.pairing

enum class PairingRequestStatus {
    PENDING,
    APPROVED,
    REJECTED,
    EXPIRED
}
