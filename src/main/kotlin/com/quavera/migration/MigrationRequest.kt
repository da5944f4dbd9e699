/*
 * Holds a client's legacy sync identity, migration secret and new device details for migration;
 * only appVersion may be omitted.
 */
package com.quavera.migration

import com.quavera.pairing.ClientPlatform

data class MigrationRequest(
    val legacySyncName: String,
    val legacyAndroidId: String,
    val migrationSecret: String,
    val deviceName: String,
    val platform: ClientPlatform,
    val appVersion: String? = null,
    val protocolVersion: String
)
