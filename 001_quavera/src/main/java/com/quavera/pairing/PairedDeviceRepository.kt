package com.quavera.pairing

import java.sql.ResultSet
import java.time.Instant
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.core.RowMapper
import org.springframework.stereotype.Repository

@Repository
class PairedDeviceRepository(private val jdbcTemplate: JdbcTemplate) {
    /**
     * Enums are stored by name and instants as ISO-8601 text. last_seen_at and revoked_at stay
     * unset, so a new device starts active.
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
            device.pairedAt.toString(),
        )
    }

    /**
     * Includes revoked devices, newest pairing first.
     */
    fun list(): List<PairedDeviceRecord> = jdbcTemplate.query(
        "$SELECT_DEVICE order by paired_at desc",
        RowMapper { rs, _ -> rs.map() },
    )

    /**
     * Also returns revoked devices, unlike findActiveCredentials. Returns null when the id is
     * unknown.
     */
    fun find(deviceId: String): PairedDeviceRecord? = jdbcTemplate.query(
        "$SELECT_DEVICE where device_id = ?",
        RowMapper { rs, _ -> rs.map() },
        deviceId,
    ).firstOrNull()

    /**
     * Активные (не отозванные) credentials устройства. Отозванное устройство
     * сюда не попадает.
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
                deviceSecret = rs.getString("device_secret"),
            )
        },
        deviceId,
    ).firstOrNull()

    /**
     * Ignores revocation, so a revoked device's secret is still returned.
     */
    fun deviceSecret(deviceId: String): String? = jdbcTemplate.query(
        "select device_secret from paired_devices where device_id = ?",
        RowMapper { rs, _ -> rs.getString("device_secret") },
        deviceId,
    ).firstOrNull()

    /**
     * The revoked_at guard keeps the first revocation time. Repeat calls and unknown ids change
     * nothing.
     */
    fun revoke(deviceId: String, at: Instant) {
        jdbcTemplate.update(
            "update paired_devices set revoked_at = ? where device_id = ? and revoked_at is null",
            at.toString(),
            deviceId,
        )
    }

    /**
     * Updates revoked devices too. An unknown id updates no row and raises no error.
     */
    fun markSeen(deviceId: String, at: Instant) {
        jdbcTemplate.update(
            "update paired_devices set last_seen_at = ? where device_id = ?",
            at.toString(),
            deviceId,
        )
    }

    /**
     * Null counts active devices of every client type.
     */
    fun countActive(clientType: ClientType? = null): Int {
        val sql = if (clientType == null) {
            "select count(*) from paired_devices where revoked_at is null"
        } else {
            "select count(*) from paired_devices where client_type = ? and revoked_at is null"
        }
        return if (clientType == null) {
            jdbcTemplate.queryForObject(sql, Int::class.java) ?: 0
        } else {
            jdbcTemplate.queryForObject(sql, Int::class.java, clientType.name) ?: 0
        }
    }

    /**
     * Revoked rows are not counted, so a sync name becomes free again once its device is revoked.
     */
    fun activeSyncNameExists(syncName: String): Boolean {
        val count = jdbcTemplate.queryForObject(
            "select count(*) from paired_devices where sync_name = ? and revoked_at is null",
            Int::class.java,
            syncName,
        ) ?: 0
        return count > 0
    }

    /**
     * valueOf and Instant.parse throw on text they cannot read. Nullable columns map to null.
     */
    private fun ResultSet.map(): PairedDeviceRecord = PairedDeviceRecord(
        deviceId = getString("device_id"),
        deviceName = getString("device_name"),
        clientType = ClientType.valueOf(getString("client_type")),
        syncName = getString("sync_name"),
        platform = getString("platform")?.let { ClientPlatform.valueOf(it) },
        appVersion = getString("app_version"),
        protocolVersion = getString("protocol_version"),
        pairedAt = Instant.parse(getString("paired_at")),
        lastSeenAt = getString("last_seen_at")?.let { Instant.parse(it) },
        revokedAt = getString("revoked_at")?.let { Instant.parse(it) },
    )

    private companion object {
        // The columns listed here must match what map() reads.
        val SELECT_DEVICE = """
            select device_id, device_name, client_type, sync_name, platform,
                   app_version, protocol_version, paired_at, last_seen_at, revoked_at
            from paired_devices""".trimIndent()
    }
}
