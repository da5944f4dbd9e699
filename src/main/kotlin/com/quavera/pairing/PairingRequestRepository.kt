/*
 * Reads and writes rows of the pairing_requests table through JdbcTemplate with positional
 * parameters. Requests are inserted as pending by create, and later moved on by approve, reject
 * and markClaimed. Instants are written as their ISO-8601 text from toString and read back with
 * Instant.parse, so both sides must keep that format. Every read goes through SELECT_REQUEST and
 * the private row mapper, which turns stored enum names back into enum values.
 */
package com.quavera.pairing

import java.sql.ResultSet
import java.time.Instant
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.core.RowMapper
import org.springframework.stereotype.Repository

@Repository
class PairingRequestRepository(private val jdbcTemplate: JdbcTemplate) {
    /**
     * The status is always written as PENDING here, and the approval columns, decided_at,
     * created_device_id and credentials_claimed_at are left unset until later updates fill them.
     */
    fun create(record: NewPairingRequest) {
        jdbcTemplate.update(
            """insert into pairing_requests(
                request_id, confirmation_code_hash, pairing_secret_hash, status,
                requested_device_name, platform, app_version, protocol_version,
                created_at, expires_at
            ) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
            record.requestId,
            record.confirmationCodeHash,
            record.pairingSecretHash,
            PairingRequestStatus.PENDING.name,
            record.deviceName,
            record.platform.name,
            record.appVersion,
            record.protocolVersion,
            record.createdAt.toString(),
            record.expiresAt.toString(),
        )
    }

    /**
     * The lookup is by request_id and yields the first matching row, or null when none matches.
     */
    fun find(requestId: String): PairingRequestRecord? =
        jdbcTemplate.query("$SELECT_REQUEST where request_id = ?", ::map, requestId).firstOrNull()

    /**
     * Rows come back newest first, sorted by the created_at text that create wrote.
     */
    fun list(): List<PairingRequestRecord> =
        jdbcTemplate.query("$SELECT_REQUEST order by created_at desc", ::map)

    /**
     * The where clause matches only a row that has not been claimed yet, so the first call returns
     * true and any repeat call for the same request updates no row and returns false. An unknown
     * requestId also returns false.
     */
    fun markClaimed(requestId: String, at: Instant): Boolean =
        jdbcTemplate.update(
            """update pairing_requests
               set credentials_claimed_at = ?
               where request_id = ? and credentials_claimed_at is null""",
            at.toString(),
            requestId,
        ) == 1

    /**
     * Records the admin decision together with the client type, sync name and new device id in one
     * update, and stamps decided_at with the given instant.
     */
    fun approve(
        requestId: String,
        clientType: ClientType,
        syncName: String,
        deviceId: String,
        at: Instant,
    ) {
        jdbcTemplate.update(
            """update pairing_requests
               set status = ?, approved_client_type = ?, approved_sync_name = ?,
                   decided_at = ?, created_device_id = ?
               where request_id = ?""",
            PairingRequestStatus.APPROVED.name,
            clientType.name,
            syncName,
            at.toString(),
            deviceId,
            requestId,
        )
    }

    /**
     * Only the status and decided_at change, and the approval columns keep whatever they held
     * before.
     */
    fun reject(requestId: String, at: Instant) {
        jdbcTemplate.update(
            "update pairing_requests set status = ?, decided_at = ? where request_id = ?",
            PairingRequestStatus.REJECTED.name,
            at.toString(),
            requestId,
        )
    }

    /**
     * Nullable enum and instant columns are parsed only when present, and a stored name that
     * matches no enum constant makes valueOf throw IllegalArgumentException. A null
     * pairing_secret_hash is mapped to an empty string.
     */
    private fun map(rs: ResultSet, rowNum: Int) =
        PairingRequestRecord(
            requestId = rs.getString("request_id"),
            confirmationCodeHash = rs.getString("confirmation_code_hash"),
            pairingSecretHash = rs.getString("pairing_secret_hash") ?: "",
            status = PairingRequestStatus.valueOf(rs.getString("status")),
            requestedDeviceName = rs.getString("requested_device_name"),
            platform = rs.getString("platform")?.let(ClientPlatform::valueOf),
            appVersion = rs.getString("app_version"),
            protocolVersion = rs.getString("protocol_version"),
            approvedClientType = rs.getString("approved_client_type")?.let(ClientType::valueOf),
            approvedSyncName = rs.getString("approved_sync_name"),
            expiresAt = Instant.parse(rs.getString("expires_at")),
            createdDeviceId = rs.getString("created_device_id"),
            credentialsClaimedAt = rs.getString("credentials_claimed_at")?.let(Instant::parse),
        )

    private companion object {
        // The column list must stay in step with the names that map reads by label.
        val SELECT_REQUEST = """select request_id, confirmation_code_hash, pairing_secret_hash, status,
               requested_device_name, platform, app_version, protocol_version,
               approved_client_type, approved_sync_name, expires_at,
               created_device_id, credentials_claimed_at
            from pairing_requests"""
    }
}
