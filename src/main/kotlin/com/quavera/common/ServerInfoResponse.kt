/*
 * Describes the server's identity, API version and access mode, with optional demo details.
 */
package com.quavera.common

data class ServerInfoResponse(
    val name: String,
    val version: String,
    val apiVersion: String,
    val serverId: String,
    val accessMode: ServerAccessMode,
    val demo: DemoModeResponse?,
    val legacyMigrationSupported: Boolean = true
)
