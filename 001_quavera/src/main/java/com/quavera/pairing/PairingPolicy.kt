package com.quavera.pairing

import com.quavera.license.DemoModeService
import com.quavera.license.LicenseInstanceLeaseAccess
import com.quavera.license.LicenseService
import com.quavera.license.StoredLicenseState
import java.time.Instant
import org.springframework.stereotype.Component

@Component
class PairingPolicy(
    private val pairedDeviceRepository: PairedDeviceRepository,
    private val licenseService: LicenseService,
    private val licenseInstanceLeaseAccess: LicenseInstanceLeaseAccess,
    private val demoModeService: DemoModeService,
) {
    /**
     * With no license every client type is offered, with an invalid one none. A verified license
     * offers only types whose limit is above zero. getValue throws if a type has no limit entry.
     */
    fun availableClientTypes(): List<ClientType> = when (val state = licenseService.storedLicenseState()) {
        StoredLicenseState.Missing -> ClientType.entries
        is StoredLicenseState.Invalid -> emptyList()
        is StoredLicenseState.Verified -> ClientType.entries.filter { clientType ->
            state.license.clientLimits.getValue(clientType) > 0
        }
    }

    fun validateApproval(
        syncName: String,
        clientType: ClientType,
        now: Instant,
    ) {
        // Checked before license state, so a duplicate sync name is reported even when the license
        // would also reject it.
        if (pairedDeviceRepository.activeSyncNameExists(syncName)) {
            throw PairingRequestException(
                message = "sync name \"$syncName\" is already paired",
                code = "SYNC_NAME_ALREADY_PAIRED",
                messageArguments = listOf(syncName),
            )
        }

        when (val state = licenseService.storedLicenseState()) {
            StoredLicenseState.Missing -> {
                // Without a stored license, the demo-mode slot check alone decides.
                if (!demoModeService.deviceSlotAvailable()) {
                    throw PairingRequestException(
                        message = "demo mode allows only one paired device",
                        code = "DEMO_DEVICE_LIMIT_EXCEEDED",
                    )
                }
            }
            is StoredLicenseState.Invalid -> {
                throw PairingRequestException(
                    message = "server license is invalid",
                    code = "LICENSE_INVALID",
                )
            }
            is StoredLicenseState.Verified -> {
                val license = state.license
                // Checks run as expiry, then lease, then count, and only the first failing reason
                // is reported.
                if (!license.usableAt(now)) {
                    throw PairingRequestException(
                        message = "server license is expired",
                        code = "LICENSE_EXPIRED",
                    )
                }
                if (!licenseInstanceLeaseAccess.leaseAllowed()) {
                    throw PairingRequestException(
                        message = "server could not verify its license with the licensing backend",
                        code = "LICENSE_INSTANCE_LEASE_REQUIRED",
                    )
                }
                // The limit counts already active devices. With a limit of 3 and 3 active, the
                // next approval is rejected.
                if (pairedDeviceRepository.countActive(clientType) >= license.clientLimits.getValue(clientType)) {
                    throw PairingRequestException(
                        message = "license limit exceeded for $clientType",
                        code = "LICENSE_LIMIT_EXCEEDED",
                        messageArguments = listOf(clientType),
                    )
                }
            }
        }
    }
}
