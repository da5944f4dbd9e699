/*
 * Builds a StoredLicense by merging a StoredLicenseRecord's columns with fields read from its JSON
 * payload. Each field tries its sources in a fixed order and falls back when one is absent or of
 * the wrong JSON type. Timestamps go through Instant.parse, so any malformed one makes parse
 * throw.
 */
package com.quavera.license

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.quavera.pairing.ClientType
import java.time.Instant

class StoredLicenseParser(
    private val objectMapper: ObjectMapper = ObjectMapper()
) {
    fun parse(record: StoredLicenseRecord): StoredLicense {
        val payload = objectMapper.readTree(record.payloadJson)
        // Parsed before the fallbacks below, so a bad record.expiresAt throws even when an earlier
        // source would have supplied the value.
        val legacyExpiresAt = Instant.parse(record.expiresAt)
        val licenseExpiresAt = instant(record.licenseExpiresAt)
            ?: instantOrNull(payload, "licenseExpiresAt")
            ?: instantOrNull(payload, "expiresAt")
            ?: legacyExpiresAt
        val offlineValidUntil = instant(record.offlineValidUntil)
            ?: instantOrNull(payload, "offlineValidUntil")
            ?: instantOrNull(payload, "expiresAt")
            ?: legacyExpiresAt
        // Precedence differs by field: the payload wins for licenseId, customerName, serverId and
        // issuedAt, while the record wins for activationId, status, revision, refreshAfter and
        // onlineValidUntil. Status becomes ACTIVE when neither source has one.
        return StoredLicense(
            licenseId = textOrNull(payload, "licenseId") ?: record.licenseId,
            activationId = record.activationId ?: textOrNull(payload, "activationId"),
            customerName = textOrNull(payload, "customerName") ?: record.customerName,
            serverId = textOrNull(payload, "serverId") ?: record.serverId,
            status = record.status ?: textOrNull(payload, "status") ?: StoredLicense.STATUS_ACTIVE,
            revision = record.revision ?: intOrNull(payload, "revision"),
            issuedAt = instantOrNull(payload, "issuedAt") ?: Instant.parse(record.issuedAt),
            refreshAfter = instant(record.refreshAfter) ?: instantOrNull(payload, "refreshAfter"),
            onlineValidUntil = instant(record.onlineValidUntil) ?: instantOrNull(payload, "onlineValidUntil"),
            offlineValidUntil = offlineValidUntil,
            licenseExpiresAt = licenseExpiresAt,
            lastRenewalAttemptAt = instant(record.lastRenewalAttemptAt),
            lastRenewalError = record.lastRenewalError,
            clientLimits = parseClientLimits(payload)
        )
    }

    private fun parseClientLimits(payload: com.fasterxml.jackson.databind.JsonNode): Map<ClientType, Int> {
        val clients = payload.path("clients")
        // Every ClientType gets an entry. A missing clients object, a missing key or a value
        // Jackson cannot convert to a number yields 0.
        return ClientType.entries.associateWith { clients.path(it.name).asInt(0) }
    }

    private fun textOrNull(node: com.fasterxml.jackson.databind.JsonNode, fieldName: String): String? {
        val value = node.path(fieldName)
        // Only JSON strings count, so a number, null or missing field gives null and the caller
        // falls back.
        return if (value.isTextual) value.asText() else null
    }

    private fun intOrNull(node: com.fasterxml.jackson.databind.JsonNode, fieldName: String): Int? {
        val value = node.path(fieldName)
        // isInt is false for decimals and out-of-range numbers, so 3.0 or 5000000000 gives null,
        // not a truncated value.
        return if (value.isInt) value.asInt() else null
    }

    private fun instantOrNull(node: com.fasterxml.jackson.databind.JsonNode, fieldName: String): Instant? =
        textOrNull(node, fieldName)?.let(Instant::parse)

    private fun instant(value: String?): Instant? = value?.let(Instant::parse)
}
