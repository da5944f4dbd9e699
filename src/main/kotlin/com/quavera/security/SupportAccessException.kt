/*
 * Unchecked error for a rejected support access request, such as an unsupported duration.
 */
package com.quavera.security

class SupportAccessException(message: String) : RuntimeException(message)
