/*
 * The error raised by LicensingClient, carrying a code, a temporary flag and an optional retry
 * delay.
 */
package com.quavera.license

import java.time.Duration

class LicensingClientException(
    val code: String,
    override val message: String,
    val temporary: Boolean,
    val retryAfter: Duration? = null,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
