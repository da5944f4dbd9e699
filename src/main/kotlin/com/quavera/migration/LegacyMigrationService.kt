/*
 * Migrates devices from a legacy sync setup into the paired-device model. An admin imports
 * candidate rows into legacy_migration_devices, with optional per-user and default inbox/outbox
 * paths. A device then calls migrate with its legacy name, its Android id and a self-chosen
 * secret. The first valid call creates a paired device and records the secret hash. Later calls
 * with the same secret get the same credentials back for ten minutes. Each mutating method first
 * takes the row lock in lock(), so these operations run one at a time inside their transactions.
 */
package com.quavera.migration

import com.quavera.activity.ActivityLogService
import com.quavera.common.ServerIdentityService
import com.quavera.license.LicenseService
import com.quavera.license.StoredLicenseState
import com.quavera.pairing.ClientPlatform
import com.quavera.pairing.ClientType
import com.quavera.pairing.NewPairedDevice
import com.quavera.pairing.PairedClientLicenseResponse
import com.quavera.pairing.PairedDeviceRepository
import com.quavera.pairing.PairingPolicy
import com.quavera.pairing.PairingRequestException
import com.quavera.pairing.PairingRequestResponse
import com.quavera.pairing.PairingRequestStatus
import com.quavera.storage.StorageRoutingService
import java.io.File
import java.nio.file.Path
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class LegacyMigrationService(
    private val jdbc: JdbcTemplate,
    private val mode: MigrationModeService,
    private val devices: PairedDeviceRepository,
    private val policy: PairingPolicy,
    private val identity: ServerIdentityService,
    private val licenses: LicenseService,
    private val routes: StorageRoutingService,
    private val activity: ActivityLogService
) {
    /**
     * A candidate counts as migrated exactly when its device_id column is set, which migrate fills
     * on the first successful pairing.
     */
    fun candidates(): List<MigrationCandidate> = jdbc.query("""
        select sync_name, client_type, device_id
        from legacy_migration_devices order by sync_name
    """) { rs, _ ->
        MigrationCandidate(rs.getString(1), ClientType.valueOf(rs.getString(2)), rs.getString(3) != null)
    }

    @Transactional
    fun removeCandidate(syncName: String, actor: String) {
        // The device_id-is-null condition means only rows that never paired can be removed; an
        // activity entry is written only if a row was actually deleted.
        lock(); if (jdbc.update("delete from legacy_migration_devices where sync_name=? and device_id is null",
            syncName) > 0) activity.info(logger,syncName,"migration.candidate.removed",actor)
    }

    /**
     * Checks run in a fixed order, so a name is reported by its first failing reason: an invalid
     * name, then already migrated, then held by an unrevoked paired device. For example "a b"
     * gives invalidName, because a space is outside SYNC_NAME.
     */
    fun blockedReasons(names: List<String>): Map<String, String?> {
        val paired = devices.list().filter { it.revokedAt == null }.map { it.syncName }.toSet()
        val migrated = candidates().filter { it.migrated }.map { it.syncName }.toSet()
        return names.associateWith {
            when { !SYNC_NAME.matches(it) -> "invalidName"; it in migrated -> "migrated"
                it in paired -> "alreadyPaired"; else -> null }
        }
    }

    /**
     * Everything is validated before any row is written. One bad row therefore rejects the whole
     * batch, and the transaction rolls back any partial writes if normalize or routing throws
     * later.
     */
    @Transactional
    fun importCandidates(rows: List<MigrationImportRow>, defaults: LegacyPaths?, actor: String) {
        require(rows.isNotEmpty() && rows.size <= 10_000) { "Select at least one user" }
        // Duplicate names are rejected up front; otherwise the upsert below would silently keep
        // only the last row for that name.
        require(rows.map { it.device.syncName }.distinct().size == rows.size) { "Duplicate selected user" }
        // The lock is taken before blockedReasons, so no concurrent migrate can pair a name
        // between this check and the inserts.
        lock()
        val blocked = blockedReasons(rows.map { it.device.syncName })
        rows.forEach { row ->
            require(blocked[row.device.syncName] == null) { "User cannot be imported: ${row.device.syncName}" }
            require(row.device.androidId.isNotBlank()) { "Device identifier is missing" }
        }
        // Paths are normalized before any write, so an invalid path aborts the import before a row
        // changes.
        val normalizedDefaults = defaults?.copy(inbox = normalize(defaults.inbox), outbox = normalize(defaults.outbox))
        val normalized = rows.map { it.copy(paths = it.paths?.let { p ->
            p.copy(inbox = normalize(p.inbox), outbox = normalize(p.outbox)) }) }
        // On a conflicting name the upsert refreshes the Android id, type and import time only
        // while device_id is null. A candidate that has already paired keeps its data.
        normalized.forEach { row ->
            jdbc.update("""insert into legacy_migration_devices(sync_name, android_id, client_type) values (?, ?, ?)
                on conflict(sync_name) do update set android_id=excluded.android_id,
                    client_type=excluded.client_type, imported_at=current_timestamp
                where legacy_migration_devices.device_id is null""",
                row.device.syncName, row.device.androidId, row.clientType.name)
            row.paths?.let { routes.updateRoute(row.device.syncName, it.inbox, it.outbox) }
        }
        // Only non-null default paths are stored in app_settings, using the setting key as its
        // label; a null leaves the existing setting untouched.
        normalizedDefaults?.let { paths -> listOf("storage.inbox.path" to paths.inbox, "storage.outbox.path" to paths.outbox).forEach { (key, value) ->
            value?.let { jdbc.update("""insert into app_settings(key, value, label) values (?, ?, ?)
                on conflict(key) do update set value=excluded.value, updated_at=current_timestamp""", key, it, key) } } }
        activity.info(logger,null,"migration.imported",actor,rows.size)
    }

    @Transactional
    fun migrate(request: MigrationRequest): PairingRequestResponse {
        // The lock comes first so two requests for the same name cannot both see device_id as null
        // and both create a device.
        lock(); if (!mode.status().active) fail("MIGRATION_DISABLED","Migration is disabled")
        // fail throws inside the message lambda, so the caller sees the coded
        // PairingRequestException and not require's own exception.
        require(SYNC_NAME.matches(request.legacySyncName) && request.legacyAndroidId.length in 1..4_096) {
            fail("MIGRATION_DEVICE_NOT_ELIGIBLE","Device is not eligible for migration")
        }
        // The secret must be 32 to 128 URL-safe Base64 characters, which is what the client
        // generates and later resends for retries.
        if (!Regex("[A-Za-z0-9_-]{32,128}").matches(request.migrationSecret))
            fail("PAIRING_SECRET_INVALID","Invalid migration secret")
        if (request.platform != ClientPlatform.ANDROID || request.deviceName.isBlank() ||
            request.deviceName.length > 128 || request.protocolVersion.isBlank() ||
            request.protocolVersion.length > 64 || (request.appVersion?.length ?: 0) > 64)
            fail("PAIRING_CLIENT_METADATA_INVALID","Invalid client metadata")
        val entry = jdbc.query("select * from legacy_migration_devices where sync_name=?", { rs, _ -> Entry(
            rs.getString("android_id"), ClientType.valueOf(rs.getString("client_type")), rs.getString("device_id"),
            rs.getString("secret_hash"), rs.getString("retry_until")?.let(Instant::parse))
        },request.legacySyncName).firstOrNull()
            ?: fail("MIGRATION_DEVICE_NOT_ELIGIBLE","Device is not eligible for migration")
        // The same error code is used for an unknown name and a wrong Android id, so the response
        // does not show which check failed.
        if (!constantEquals(entry.androidId, request.legacyAndroidId))
            fail("MIGRATION_DEVICE_NOT_ELIGIBLE","Device is not eligible for migration")
        val now = Instant.now(); val hash = sha256(request.migrationSecret)
        // A null device_id means the first pairing, which needs pairing-policy approval. Otherwise
        // the request is treated as a retry of an earlier migration.
        if (entry.deviceId == null) {
            policy.validateApproval(request.legacySyncName,entry.clientType,now)
        } else {
            // A repeated request with the same secret may fetch the credentials again until retryUntil
            if (entry.secretHash == null || !constantEquals(entry.secretHash,hash) ||
                entry.retryUntil == null || !entry.retryUntil.isAfter(now))
                // A retry is accepted only with the identical secret and before retry_until. Any
                // other request for a paired name is reported as already completed.
                fail("MIGRATION_ALREADY_COMPLETED","Device has already been migrated")
            // The earlier device must still exist and be unrevoked, or there are no credentials
            // left to return.
            if (devices.find(entry.deviceId).let { it == null || it.revokedAt != null })
                fail("MIGRATION_ALREADY_COMPLETED","Migration credentials are no longer available")
            policy.validateCredentialAccess(entry.clientType,now)
            activity.info(logger,request.legacySyncName,"migration.credentials.retried")
            val stored=licenses.storedLicenseState() as? StoredLicenseState.Verified
            return PairingRequestResponse("migration_${entry.deviceId}",PairingRequestStatus.APPROVED,request.deviceName.trim(),
                entry.retryUntil,entry.clientType,request.legacySyncName,entry.deviceId,devices.deviceSecret(entry.deviceId),
                identity.currentServerId(),stored?.license?.let { PairedClientLicenseResponse(it.licenseId,it.customerName,it.serverId,it.revision,it.issuedAt,it.licenseExpiresAt) },true,
                request.platform,request.appVersion,request.protocolVersion)
        }
        // random(16) yields 22 Base64url characters and random(32) yields 43. The retry window
        // ends 600 seconds, ten minutes, after pairing.
        val deviceId="dev_${random(16)}"; val retryUntil=now.plusSeconds(600)
        devices.create(NewPairedDevice(deviceId,request.deviceName.trim(),entry.clientType,request.legacySyncName,
            random(32),request.platform,request.appVersion,request.protocolVersion,now))
        // Storing the secret hash and window here is what lets the retry branch above return these
        // same credentials.
        jdbc.update("update legacy_migration_devices set device_id=?, secret_hash=?, retry_until=? where sync_name=?",
            deviceId,hash,retryUntil.toString(),request.legacySyncName)
        activity.info(logger,request.legacySyncName,"migration.paired",entry.clientType)
        val stored=licenses.storedLicenseState() as? StoredLicenseState.Verified
        return PairingRequestResponse("migration_$deviceId",PairingRequestStatus.APPROVED,request.deviceName.trim(),
            retryUntil,entry.clientType,request.legacySyncName,deviceId,devices.deviceSecret(deviceId),
            identity.currentServerId(),stored?.license?.let { PairedClientLicenseResponse(it.licenseId,it.customerName,it.serverId,it.revision,it.issuedAt,it.licenseExpiresAt) },true,
            request.platform,request.appVersion,request.protocolVersion)
    }

    // Locks the migration mode row so migration operations run one at a time
    private fun lock() { jdbc.update("update legacy_migration_mode set id=id where id=1") }

    /**
     * Returns null for a missing or blank path, so that route or setting is left unchanged.
     * Otherwise it trims the path, checks it and passes it to the routing service.
     */
    private fun normalize(path: String?): String? {
        val s = path?.trim() ?: return null
        if (s.isBlank()) return null
        require('\u0000' !in s) { "Invalid directory path" }
        // On a server whose separator is not a backslash, drive-letter paths such as "C:\data" and
        // UNC paths such as "\\host\share" are rejected before the absolute-path check.
        require(File.separatorChar == '\\' || !(s.matches(Regex("^[A-Za-z]:.*")) ||
            s.startsWith("\\\\"))) {
            "Replace Windows directory paths before importing on this server"
        }
        require(Path.of(s).isAbsolute) {
            "Specify an absolute directory path on this server"
        }
        return routes.normalizeRequiredDirectory(s)
    }

    private fun fail(code: String, message: String): Nothing =
        throw PairingRequestException(message, code)

    /**
     * Produces 64 lowercase hex characters from the UTF-8 bytes; this is the form stored in
     * secret_hash and compared on retry.
     */
    private fun sha256(value: String) = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * MessageDigest.isEqual takes the same time wherever the first differing byte is, so timing
     * does not show how much of a value matched.
     */
    private fun constantEquals(a: String, b: String) =
        MessageDigest.isEqual(a.toByteArray(), b.toByteArray())

    private fun random(size: Int) = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(ByteArray(size).also(secureRandom::nextBytes))

    /**
     * Holds one legacy_migration_devices row. deviceId, secretHash and retryUntil are null until
     * the first successful migrate.
     */
    private data class Entry(val androidId: String, val clientType: ClientType, val deviceId: String?, val secretHash: String?, val retryUntil: Instant?)

    private companion object {
        val logger:Logger=LoggerFactory.getLogger(LegacyMigrationService::class.java)
        val secureRandom = SecureRandom()
        // Allows 1 to 64 letters, digits, dots, underscores or hyphens; it is used both when
        // importing and when migrating.
        val SYNC_NAME = Regex("[A-Za-z0-9._-]{1,64}")
    }
}
