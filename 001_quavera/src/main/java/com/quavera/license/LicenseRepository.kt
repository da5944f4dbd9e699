package com.quavera.license

import java.time.Instant
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Repository

/**
 * Every query targets the single row with id = 1. Timestamps are stored as ISO-8601 text from
 * Instant.toString().
 */
@Repository
class LicenseRepository(
    private val jdbcTemplate: JdbcTemplate,
) {
    /**
     * Returns null when row 1 is absent. Timestamps come back as raw strings. A null revision
     * stays null, but non-numeric text throws NumberFormatException.
     */
    fun findCurrentRecord(): StoredLicenseRecord? =
        jdbcTemplate.query(
            """
            select
                signed_token,
                payload_json,
                license_id,
                activation_id,
                customer_name,
                server_id,
                issued_at,
                expires_at,
                refresh_after,
                online_valid_until,
                offline_valid_until,
                license_expires_at,
                revision,
                status,
                last_renewal_attempt_at,
                last_renewal_error
            from server_license
            where id = 1
            """.trimIndent(),
        ) { rs, _ ->
            StoredLicenseRecord(
                signedToken = rs.getString("signed_token"),
                payloadJson = rs.getString("payload_json"),
                licenseId = rs.getString("license_id"),
                activationId = rs.getString("activation_id"),
                customerName = rs.getString("customer_name"),
                serverId = rs.getString("server_id"),
                issuedAt = rs.getString("issued_at"),
                expiresAt = rs.getString("expires_at"),
                refreshAfter = rs.getString("refresh_after"),
                onlineValidUntil = rs.getString("online_valid_until"),
                offlineValidUntil = rs.getString("offline_valid_until"),
                licenseExpiresAt = rs.getString("license_expires_at"),
                revision = rs.getString("revision")?.toInt(),
                status = rs.getString("status"),
                lastRenewalAttemptAt = rs.getString("last_renewal_attempt_at"),
                lastRenewalError = rs.getString("last_renewal_error"),
            )
        }.firstOrNull()

    fun exists(): Boolean =
        (jdbcTemplate.queryForObject("select count(*) from server_license where id = 1", Int::class.java) ?: 0) > 0

    /**
     * Upserts row 1. expires_at is written from offlineValidUntil, not licenseExpiresAt. A null
     * refreshAfter or onlineValidUntil is stored as null. On conflict, last_renewal_error is
     * cleared, but last_renewal_attempt_at and the lease columns keep their values.
     */
    fun save(signedToken: String, payloadJson: String, license: StoredLicense) {
        jdbcTemplate.update(
            """
            insert into server_license(
                id,
                signed_token,
                payload_json,
                license_id,
                activation_id,
                customer_name,
                server_id,
                issued_at,
                refresh_after,
                online_valid_until,
                offline_valid_until,
                license_expires_at,
                revision,
                status,
                expires_at
            )
            values (1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            on conflict(id) do update set
                signed_token = excluded.signed_token,
                payload_json = excluded.payload_json,
                license_id = excluded.license_id,
                activation_id = excluded.activation_id,
                customer_name = excluded.customer_name,
                server_id = excluded.server_id,
                issued_at = excluded.issued_at,
                refresh_after = excluded.refresh_after,
                online_valid_until = excluded.online_valid_until,
                offline_valid_until = excluded.offline_valid_until,
                license_expires_at = excluded.license_expires_at,
                revision = excluded.revision,
                status = excluded.status,
                expires_at = excluded.expires_at,
                last_renewal_error = null,
                updated_at = current_timestamp
            """.trimIndent(),
            signedToken,
            payloadJson,
            license.licenseId,
            license.activationId,
            license.customerName,
            license.serverId,
            license.issuedAt.toString(),
            license.refreshAfter?.toString(),
            license.onlineValidUntil?.toString(),
            license.offlineValidUntil.toString(),
            license.licenseExpiresAt.toString(),
            license.revision,
            license.status,
            license.offlineValidUntil.toString(),
        )
    }

    /**
     * Does nothing if row 1 does not exist yet. A null error clears the previous one.
     */
    fun recordRenewalAttempt(at: Instant, error: String?) {
        jdbcTemplate.update(
            """
            update server_license
            set last_renewal_attempt_at = ?,
                last_renewal_error = ?,
                updated_at = current_timestamp
            where id = 1
            """.trimIndent(),
            at.toString(),
            error,
        )
    }

    /**
     * Ties the success time to this activation and clears any earlier lease error.
     */
    fun recordInstanceLeaseSuccess(activationId: String, at: Instant) {
        jdbcTemplate.update(
            """
            update server_license
            set last_instance_lease_success_at = ?,
                last_instance_lease_activation_id = ?,
                last_instance_lease_error = null,
                updated_at = current_timestamp
            where id = 1
            """.trimIndent(),
            at.toString(),
            activationId,
        )
    }

    fun lastInstanceLeaseSuccessAt(activationId: String): Instant? =
        instanceLeaseState(activationId)?.lastSuccessAt

    /**
     * The case compares against the activation id stored before this update, so a prior success
     * time survives only for the same activation. For example, a success under A followed by a
     * failure under B leaves no success time.
     */
    fun recordInstanceLeaseFailure(activationId: String, error: String) {
        jdbcTemplate.update(
            """
            update server_license
            set last_instance_lease_success_at = case
                    when last_instance_lease_activation_id = ? then last_instance_lease_success_at
                    else null
                end,
                last_instance_lease_activation_id = ?,
                last_instance_lease_error = ?,
                updated_at = current_timestamp
            where id = 1
            """.trimIndent(),
            activationId,
            activationId,
            error,
        )
    }

    /**
     * Null when row 1 is missing or records a different activation. An unparsable success time
     * becomes null instead of throwing.
     */
    fun instanceLeaseState(activationId: String): StoredInstanceLeaseState? =
        jdbcTemplate.query(
            """
            select last_instance_lease_success_at, last_instance_lease_error
            from server_license
            where id = 1
                and last_instance_lease_activation_id = ?
            """.trimIndent(),
            { rs, _ ->
                StoredInstanceLeaseState(
                    lastSuccessAt = rs.getString("last_instance_lease_success_at")?.let { value ->
                        runCatching { Instant.parse(value) }.getOrNull()
                    },
                    lastError = rs.getString("last_instance_lease_error"),
                )
            },
            activationId,
        ).firstOrNull()

    /**
     * Leaves last_instance_lease_error as it was.
     */
    fun clearInstanceLeaseGrace() {
        jdbcTemplate.update(
            """
            update server_license
            set last_instance_lease_success_at = null,
                last_instance_lease_activation_id = null,
                updated_at = current_timestamp
            where id = 1
            """.trimIndent(),
        )
    }

    /**
     * Keeps row 1, so exists() still returns true, but overwrites the token and payload with fixed
     * placeholders. The lease columns and expiry columns are left unchanged.
     */
    fun disable(status: String, at: Instant, error: String) {
        jdbcTemplate.update(
            """
            update server_license
            set signed_token = 'invalidated',
                payload_json = '{}',
                status = ?,
                last_renewal_attempt_at = ?,
                last_renewal_error = ?,
                updated_at = current_timestamp
            where id = 1
            """.trimIndent(),
            status,
            at.toString(),
            error,
        )
    }
}
