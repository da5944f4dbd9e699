/*
 * Decides whether a device may be approved for pairing or keep using credentials, based on the
 * stored license state, demo mode and how many devices of each client type are active.
 * availableClientTypes lists the client types that can be offered. validateApproval first rejects
 * a sync name that is already actively paired, then runs the credential check with the new device
 * counted. Each refusal throws PairingRequestException with a message, a code and sometimes
 * arguments.
 */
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
    fun availableClientTypes(): List<ClientType> =
        when (val state = licenseService.storedLicenseState()) {
            // With no stored license, every client type is offered.
            StoredLicenseState.Missing -> ClientType.entries
            is StoredLicenseState.Invalid -> emptyList()
            is StoredLicenseState.Verified -> ClientType.entries.filter { clientType ->
                state.license.clientLimits.getValue(clientType) > 0
            }
        }

    fun validateApproval(syncName: String, clientType: ClientType, now: Instant) {
        if (pairedDeviceRepository.activeSyncNameExists(syncName)) {
            throw PairingRequestException(
                "sync name \"$syncName\" is already paired",
                "SYNC_NAME_ALREADY_PAIRED",
                listOf(syncName),
            )
        }

        // newDevice is true here, so the device being approved counts toward its type's limit.
        validateCredentialAccess(clientType, now, newDevice = true)
    }

    fun validateCredentialAccess(clientType: ClientType, now: Instant, newDevice: Boolean = false) {
        val state = licenseService.storedLicenseState()
        when (state) {
            StoredLicenseState.Missing -> {
                // Existing devices pass in demo mode; only a new device needs a free slot.
                if (newDevice && !demoModeService.deviceSlotAvailable()) {
                    throw PairingRequestException("demo mode allows only one paired device", "DEMO_DEVICE_LIMIT_EXCEEDED")
                }
                return
            }
            is StoredLicenseState.Invalid -> {
                throw PairingRequestException("server license is invalid", "LICENSE_INVALID")
            }
            is StoredLicenseState.Verified -> {
                val license = state.license
                if (!license.usableAt(now)) {
                    throw PairingRequestException("server license is expired", "LICENSE_EXPIRED")
                }

                // The lease is checked only after expiry, so an expired license reports
                // LICENSE_EXPIRED whatever the lease state.
                if (!licenseInstanceLeaseAccess.leaseAllowed()) {
                    throw PairingRequestException(
                        "server could not verify its license with the licensing backend",
                        "LICENSE_INSTANCE_LEASE_REQUIRED",
                    )
                }

                // With a limit of 3 and 3 active, approving gives 4 > 3 and is rejected, while a
                // check for an existing device gives 3 and passes.
                val activeCount = pairedDeviceRepository.countActive(clientType) + if (newDevice) 1 else 0
                if (activeCount > license.clientLimits.getValue(clientType)) {
                    throw PairingRequestException(
                        "license limit exceeded for $clientType",
                        "LICENSE_LIMIT_EXCEEDED",
                        listOf(clientType),
                    )
                }
            }
        }
    }
}
