/*
 * Unchecked exception pairing a machine-readable code with a readable message.
 */
package com.quavera.license

class LicenseTokenVerificationException(
    val code: String,
    override val message: String,
) : RuntimeException(message)
