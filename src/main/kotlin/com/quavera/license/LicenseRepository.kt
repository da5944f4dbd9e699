/*
 * Keeps a single license row in the server_license table, always addressed as id 1, through
 * Spring's JdbcTemplate. save upserts the whole license and clears the last renewal error. Every
 * other write is an UPDATE on that row, so it changes nothing until a save has created it.
 * Timestamps are written as Instant.toString text. Instance-lease data is tied to an activation
 * id, and reads for a different id return nothing.
 */
package com.quavera.license

import java.time.Instant
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Repository

@Repository
class LicenseRepository(
    private val jdbcTemplate: JdbcTemplate,
) {
    /**
     * Maps the id 1 row into a StoredLicenseRecord and leaves every timestamp as its stored
     * string. revision is parsed with toInt, so a null column gives null but non-numeric text
     * throws. Returns null when the row is absent.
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
            { rs, _ ->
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
            },
        ).firstOrNull()

    /**
     * Counts the id 1 row and treats a null result from queryForObject as zero, so this is true
     * only when the row exists.
     */
    fun exists(): Boolean =
        (jdbcTemplate.queryForObject(
            "select count(*) from server_license where id = 1",
            Int::class.java,
        ) ?: 0) > 0

    /**
     * Inserts the row as id 1, or on conflict overwrites every license column, resets
     * last_renewal_error and stamps updated_at. The renewal-attempt time and the instance-lease
     * columns are left as they were. A null refreshAfter or onlineValidUntil is stored as SQL
     * null, not as text.
     */
    fun save(signedToken: String, payloadJson: String, license: StoredLicense) {
        // The expires_at column receives offlineValidUntil, the same value written to
        // offline_valid_until.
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
     * Writes the attempt time and the error together, so a null error overwrites any earlier
     * message.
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
     * Marks the lease as good for this activation and clears its error, so
     * lastInstanceLeaseSuccessAt returns this time for the same id.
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

    /**
     * Null both when no lease state matches the activation id and when the stored time can't be
     * parsed.
     */
    fun lastInstanceLeaseSuccessAt(activationId: String): Instant? =
        instanceLeaseState(activationId)?.lastSuccessAt

    fun recordInstanceLeaseFailure(activationId: String, error: String) {
        // Keeps the earlier success time only if the stored activation id equals this one, then
        // records the id and the error. For example, a failure for activation B after a success
        // for A drops A's time to null, so B inherits no earlier success.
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
     * Returns lease data only when the row's last activation id matches. A success time that
     * Instant.parse rejects is read as null instead of throwing.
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
                    lastSuccessAt = rs.getString("last_instance_lease_success_at")
                        ?.let { runCatching { Instant.parse(it) }.getOrNull() },
                    lastError = rs.getString("last_instance_lease_error"),
                )
            },
            activationId,
        ).firstOrNull()

    /**
     * Nulls only the success time and leaves the activation id and error in place, so later reads
     * for that id see no success time.
     */
    fun clearInstanceLeaseGrace() {
        jdbcTemplate.update(
            """
            update server_license
            set last_instance_lease_success_at = null,
                updated_at = current_timestamp
            where id = 1
            """.trimIndent(),
        )
    }

    /**
     * Replaces the token and payload with fixed placeholder values while keeping license_id and
     * the other license fields. It records the status, time and error in the renewal columns.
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
