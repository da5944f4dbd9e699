package com.quavera.common

import com.quavera.license.DemoModeService
import com.quavera.license.LicenseService
import io.swagger.v3.oas.annotations.Operation
import io.swagger.v3.oas.annotations.tags.Tag
import java.time.Instant
import java.util.Optional
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.info.BuildProperties
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/v1")
@Tag(name = "Server", description = "Server health and version information")
class HealthController(
    private val buildProperties: Optional<BuildProperties>,
    private val licenseService: LicenseService,
    private val demoModeService: DemoModeService,
    private val serverIdentityService: ServerIdentityService,
    @Value("\${spring.application.name}") private val applicationName: String,
) {
    @GetMapping("/health")
    @Operation(summary = "Check server health")
    fun health(): ResponseEntity<HealthResponse> =
        ResponseEntity.ok(
            HealthResponse(
                status = "UP",
                service = applicationName,
                timestamp = Instant.now(),
            ),
        )

    @GetMapping("/server/info")
    @Operation(summary = "Get server version information")
    fun serverInfo(): ResponseEntity<ServerInfoResponse> {
        // Without build properties, the version is reported as "dev".
        val buildInfo = buildProperties.orElse(null)
        val licenseStatus = licenseService.getLicenseStatus()
        // Activation is checked before validity, so a license that is not activated counts as DEMO
        // whatever its validity. An activated license that fails validation is BLOCKED.
        val accessMode = when {
            !licenseStatus.activated -> ServerAccessMode.DEMO
            licenseStatus.valid -> ServerAccessMode.LICENSED
            else -> ServerAccessMode.BLOCKED
        }
        // Demo status is always fetched, but it is reported only in DEMO mode.
        val demoStatus = demoModeService.status()
        return ResponseEntity.ok(
            ServerInfoResponse(
                name = applicationName,
                version = buildInfo?.version ?: "dev",
                apiVersion = "v1",
                serverId = serverIdentityService.currentServerId(),
                accessMode = accessMode,
                demo = demoStatus.takeIf { accessMode == ServerAccessMode.DEMO }?.let {
                    // Built only in DEMO mode, so demo is null for LICENSED and BLOCKED.
                    DemoModeResponse(
                        deviceLimit = it.deviceLimit,
                        exchangeLimit = it.exchangeLimit,
                        exchangesUsed = it.exchangesUsed,
                        exchangesRemaining = it.exchangesRemaining,
                        sessionDurationSeconds = it.sessionDuration.toSeconds(),
                    )
                },
            ),
        )
    }
}
