/*
 * Reports whether a lease is allowed; claiming does nothing and status is not-applicable unless
 * overridden.
 */
package com.quavera.license

interface LicenseInstanceLeaseAccess {
    fun leaseAllowed(): Boolean

    fun claimLease() {
    }

    fun status(): LicenseInstanceLeaseStatus = LicenseInstanceLeaseStatus.notApplicable()
}
