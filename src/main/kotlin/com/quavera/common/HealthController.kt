/*
 * Serves two endpoints under /api/v1: a liveness check and a server description. The description
 * combines build version, server id and license status into an access mode, and adds demo limits
 * and usage only when that mode is DEMO.
 */
package com.quavera.common

import com.quavera.license.DemoModeService
import com.quavera.license.LicenseService
import io.swagger.v3.oas.annotations.Operation
import io.swagger.v3.oas.annotations.tags.Tag
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.info.BuildProperties
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import java.time.Instant
import java.util.Optional

@RestController
@RequestMapping("/api/v1")
@Tag(name = "Server", description = "Server health and version information")
class HealthController(
    private val buildProperties: Optional<BuildProperties>,
    private val licenseService: LicenseService,
    private val demoModeService: DemoModeService,
    private val serverIdentityService: ServerIdentityService,
    @Value("\${spring.application.name}") private val applicationName: String
) {

    /**
     * Always answers UP with the current time; no dependency is checked.
     */
    @GetMapping("/health")
    @Operation(summary = "Check server health")
    fun health(): ResponseEntity<HealthResponse> =
        ResponseEntity.ok(HealthResponse(status = "UP", service = applicationName, timestamp = Instant.now()))

    @GetMapping("/server/info")
    @Operation(summary = "Get server version information")
    fun serverInfo(): ResponseEntity<ServerInfoResponse> {
        // Spring provides BuildProperties only when build info was generated, so the version falls
        // back to "dev" when it is absent.
        val info = buildProperties.orElse(null)
        val licenseStatus = licenseService.getLicenseStatus()
        // Not activated means demo, activated and valid means licensed, activated but invalid
        // means blocked. Activation is tested first, so valid is ignored for an unactivated
        // server.
        val accessMode = when {
            !licenseStatus.activated -> ServerAccessMode.DEMO
            licenseStatus.valid -> ServerAccessMode.LICENSED
            else -> ServerAccessMode.BLOCKED
        }
        // Demo status is read on every call, even when the mode is not DEMO and it is then
        // discarded.
        val demoStatus = demoModeService.status()
        return ResponseEntity.ok(
            ServerInfoResponse(
                name = applicationName,
                version = info?.version ?: "dev",
                apiVersion = "v1",
                serverId = serverIdentityService.currentServerId(),
                accessMode = accessMode,
                demo = if (accessMode == ServerAccessMode.DEMO) {
                    // Session length is sent as whole seconds, so the 30-minute session becomes
                    // 1800.
                    DemoModeResponse(
                        deviceLimit = demoStatus.deviceLimit,
                        exchangeLimit = demoStatus.exchangeLimit,
                        exchangesUsed = demoStatus.exchangesUsed,
                        exchangesRemaining = demoStatus.exchangesRemaining,
                        sessionDurationSeconds = demoStatus.sessionDuration.toSeconds()
                    )
                } else null
            )
        )
    }
}
