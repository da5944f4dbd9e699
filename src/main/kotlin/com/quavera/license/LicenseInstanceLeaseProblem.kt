/*
 * Reasons an instance lease can be blocked or in grace.
 */
package com.quavera.license

enum class LicenseInstanceLeaseProblem {
    LICENSING_UNAVAILABLE,
    INSTANCE_REPLACED,
    REJECTED,
}
