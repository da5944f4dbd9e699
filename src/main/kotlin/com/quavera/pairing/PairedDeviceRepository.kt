/*
 * Stores paired devices in the paired_devices table through JdbcTemplate. Enums are written by
 * name and timestamps as Instant text, which the row mapper parses back. A device counts as active
 * while revoked_at is null. Credential lookups, counts and sync-name checks see only active rows,
 * while list, find and deviceSecret also return revoked ones. lockRegistration issues a write that
 * changes nothing, for callers to run in the same transaction before create.
 */
package com.quavera.pairing

import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.core.RowMapper
import org.springframework.stereotype.Repository
import java.sql.ResultSet
import java.time.Instant

@Repository
class PairedDeviceRepository(
    private val jdbcTemplate: JdbcTemplate
) {
    // Empty update so the surrounding transaction takes a write lock before registering.
    fun lockRegistration() {
        jdbcTemplate.update(
            "update paired_devices set device_id = device_id where 1 = 0"
        )
    }

    /**
     * platform may be null and is then stored as SQL null. pairedAt is stored as Instant.toString
     * text, which mapDevice reads back with Instant.parse.
     */
    fun create(device: NewPairedDevice) {
        jdbcTemplate.update(
            """
            insert into paired_devices(
                device_id, device_name, client_type, sync_name, device_secret,
                platform, app_version, protocol_version, paired_at
            ) values (?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent(),
            device.deviceId,
            device.deviceName,
            device.clientType.name,
            device.syncName,
            device.deviceSecret,
            device.platform?.name,
            device.appVersion,
            device.protocolVersion,
            device.pairedAt.toString()
        )
    }

    /**
     * Revoked devices are included; rows come back ordered by the stored paired_at text, newest
     * first.
     */
    fun list(): List<PairedDeviceRecord> = jdbcTemplate.query(
        "$SELECT_DEVICE order by paired_at desc",
        RowMapper { rs, _ -> rs.mapDevice() }
    )

    /**
     * Returns null when no row matches; a revoked device is still returned.
     */
    fun find(deviceId: String): PairedDeviceRecord? = jdbcTemplate.query(
        "$SELECT_DEVICE where device_id = ?",
        RowMapper { rs, _ -> rs.mapDevice() },
        deviceId
    ).firstOrNull()

    /**
     * Returns null both for an unknown id and for a revoked device, so callers cannot tell the two
     * apart.
     */
    fun findActiveCredentials(deviceId: String): PairedDeviceCredentials? = jdbcTemplate.query(
        """
        select client_type, sync_name, device_secret
        from paired_devices
        where device_id = ? and revoked_at is null
        """.trimIndent(),
        RowMapper { rs, _ ->
            PairedDeviceCredentials(
                clientType = ClientType.valueOf(rs.getString("client_type")),
                syncName = rs.getString("sync_name"),
                deviceSecret = rs.getString("device_secret")
            )
        },
        deviceId
    ).firstOrNull()

    /**
     * Unlike findActiveCredentials, this does not check revoked_at.
     */
    fun deviceSecret(deviceId: String): String? = jdbcTemplate.query(
        "select device_secret from paired_devices where device_id = ?",
        RowMapper { rs, _ -> rs.getString("device_secret") },
        deviceId
    ).firstOrNull()

    /**
     * The revoked_at is null guard keeps the first revocation time, so repeated calls change
     * nothing.
     */
    fun revoke(deviceId: String, at: Instant) {
        jdbcTemplate.update(
            "update paired_devices set revoked_at = ? where device_id = ? and revoked_at is null",
            at.toString(),
            deviceId
        )
    }

    /**
     * Unknown ids update zero rows silently; revoked devices are still stamped.
     */
    fun markSeen(deviceId: String, at: Instant) {
        jdbcTemplate.update(
            "update paired_devices set last_seen_at = ? where device_id = ?",
            at.toString(),
            deviceId
        )
    }

    /**
     * A null clientType counts active devices of every type; an empty table yields 0.
     */
    fun countActive(clientType: ClientType? = null): Int = if (clientType == null) {
        jdbcTemplate.queryForObject(
            "select count(*) from paired_devices where revoked_at is null",
            Int::class.java
        ) ?: 0
    } else {
        jdbcTemplate.queryForObject(
            "select count(*) from paired_devices where client_type = ? and revoked_at is null",
            Int::class.java,
            clientType.name
        ) ?: 0
    }

    /**
     * True when at least one non-revoked device already uses this sync name.
     */
    fun activeSyncNameExists(syncName: String): Boolean = (
        jdbcTemplate.queryForObject(
            "select count(*) from paired_devices where sync_name = ? and revoked_at is null",
            Int::class.java,
            syncName
        ) ?: 0) > 0

    /**
     * Nullable columns map to null; an unknown enum name or bad timestamp text makes valueOf or
     * parse throw.
     */
    private fun ResultSet.mapDevice(): PairedDeviceRecord = PairedDeviceRecord(
        deviceId = getString("device_id"),
        deviceName = getString("device_name"),
        clientType = ClientType.valueOf(getString("client_type")),
        syncName = getString("sync_name"),
        platform = getString("platform")?.let { ClientPlatform.valueOf(it) },
        appVersion = getString("app_version"),
        protocolVersion = getString("protocol_version"),
        pairedAt = Instant.parse(getString("paired_at")),
        lastSeenAt = getString("last_seen_at")?.let { Instant.parse(it) },
        revokedAt = getString("revoked_at")?.let { Instant.parse(it) }
    )

    private companion object {
        // device_secret is left out, so PairedDeviceRecord never carries the secret.
        val SELECT_DEVICE = """
            select device_id, device_name, client_type, sync_name, platform,
                   app_version, protocol_version, paired_at, last_seen_at, revoked_at
            from paired_devices
        """.trimIndent()
    }
}
