/*
 * Unchecked exception with a required message and an optional underlying cause.
 */
package com.quavera.license

class LicenseActivationException(
    override val message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
