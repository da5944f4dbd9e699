/*
 * Thrown by authenticate for every failed check, with no message or cause.
 */
package com.quavera.auth

class SyncAuthenticationException : RuntimeException()
