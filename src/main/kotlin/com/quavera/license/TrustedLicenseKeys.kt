/*
 * Maps key ids to public key PEM strings, loaded from a bundled JSON resource or passed in
 * directly; lookups reject blank or unknown ids with a verification exception.
 */
package com.quavera.license

import com.fasterxml.jackson.databind.ObjectMapper

class TrustedLicenseKeys(
    private val keys: Map<String, String>,
) {
    fun keyIds(): Set<String> = keys.keys

    /**
     * Null, blank and unregistered ids all end in the same LICENSE_TOKEN_KEY_INVALID exception.
     */
    fun publicKeyPem(keyId: String?): String =
        keyId
            ?.takeIf { it.isNotBlank() }
            ?.let { keys[it] }
            ?: throw LicenseTokenVerificationException(
                "LICENSE_TOKEN_KEY_INVALID",
                "license token key id is invalid",
            )

    companion object {
        private const val DEFAULT_RESOURCE = "licensing/trusted-license-keys.json"

        fun bundled(objectMapper: ObjectMapper = ObjectMapper()): TrustedLicenseKeys {
            // The resource is read through the thread's context class loader, so it must be
            // visible on that loader's classpath.
            val stream = Thread.currentThread().contextClassLoader.getResourceAsStream(DEFAULT_RESOURCE)
                ?: error("Trusted license key registry not found: $DEFAULT_RESOURCE")
            val root = stream.use { objectMapper.readTree(it) }
            val keys = root.path("keys")
            // If "keys" is absent, path returns a missing node, which is not an object, so an
            // absent registry and an empty one both fail here.
            if (!keys.isObject || keys.size() == 0) {
                error("Trusted license key registry does not contain any keys")
            }
            return TrustedLicenseKeys(
                keys.properties().associate { entry ->
                    entry.key to entry.value.asText()
                },
            )
        }

        fun of(keys: Map<String, String>): TrustedLicenseKeys = TrustedLicenseKeys(keys)
    }
}
