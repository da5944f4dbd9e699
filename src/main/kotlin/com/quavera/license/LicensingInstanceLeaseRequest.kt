/*
 * Identifies the activation, server and instance when claiming or renewing an instance lease.
 */
package com.quavera.license

data class LicensingInstanceLeaseRequest(
    val activationId: String,
    val serverId: String,
    val serverFingerprint: String,
    val instanceId: String,
)
