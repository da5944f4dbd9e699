package com.quavera.common

/**
 * demo is present only when accessMode is DEMO.
 */
data class ServerInfoResponse(
    val name: String,
    val version: String,
    val apiVersion: String,
    val serverId: String,
    val accessMode: ServerAccessMode,
    val demo: DemoModeResponse?,
)
