/*
 * Stores device diagnostic reports: save validates the body, writes it as a .log file under a
 * per-device directory and records a matching diagnostic_reports row, then trims that device to
 * its newest reports. The row indexes the report and the file holds the bytes, so read and delete
 * look up the row before touching the file. save and delete are synchronized on the service, and
 * pruning inside save re-enters delete under the same monitor.
 */
package com.quavera.storage

import com.quavera.config.StorageProperties
import com.quavera.sync.InvalidSyncRequestException
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.UUID

@Service
class DiagnosticReportService(
    private val jdbcTemplate: JdbcTemplate,
    private val storageProperties: StorageProperties,
) {
    @Synchronized
    fun save(deviceId: String, syncName: String, body: ByteArray): DiagnosticReport {
        // The checks run in this order, so an empty body counts as invalid before the size test;
        // exactly 2,097,152 bytes passes, one byte more throws the too-large exception.
        if (body.isEmpty()) {
            throw InvalidSyncRequestException("Diagnostic report is empty")
        }
        if (body.size > MAX_REPORT_BYTES) {
            throw DiagnosticReportTooLargeException()
        }
        if (!DEVICE_ID_PATTERN.matches(deviceId)) {
            throw InvalidSyncRequestException("Invalid device ID")
        }

        try {
            // The decoded text is discarded; the strict decoder only proves the body is UTF-8,
            // since REPORT makes bad bytes throw instead of being replaced.
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(body))
        } catch (e: CharacterCodingException) {
            throw InvalidSyncRequestException("Diagnostic report must be UTF-8 text")
        }

        val report = DiagnosticReport(
            id = UUID.randomUUID().toString(),
            deviceId = deviceId,
            syncName = syncName,
            createdAt = Instant.now(),
            sizeBytes = body.size.toLong(),
        )
        val deviceDirectory = deviceDirectory(deviceId)
        Files.createDirectories(deviceDirectory)
        // A device directory that is a symbolic link is rejected, so report files are written only
        // into a real directory under the diagnostics root.
        if (Files.isSymbolicLink(deviceDirectory)) {
            throw InvalidSyncRequestException("Invalid diagnostics directory")
        }

        val file = deviceDirectory.resolve("${report.id}.log")
        // The temporary file sits in the same directory so the atomic move never exposes a
        // half-written .log file.
        val temporary = Files.createTempFile(deviceDirectory, "report-", ".tmp")
        try {
            Files.write(temporary, body)
            Files.move(temporary, file, StandardCopyOption.ATOMIC_MOVE)
            try {
                jdbcTemplate.update(
                    "insert into diagnostic_reports(report_id, device_id, sync_name, created_at, size_bytes) values (?, ?, ?, ?, ?)",
                    report.id,
                    report.deviceId,
                    report.syncName,
                    report.createdAt.toString(),
                    report.sizeBytes,
                )
            } catch (error: Exception) {
                // The moved file is removed when the insert fails, so no .log is left without a
                // row, and the error is rethrown.
                Files.deleteIfExists(file)
                throw error
            }
        } finally {
            // After a successful move the temporary path is gone and this does nothing; it clears
            // a partial file only when writing or moving failed.
            Files.deleteIfExists(temporary)
        }

        pruneDeviceReports(deviceId)
        return report
    }

    fun recent(): List<DiagnosticReport> {
        return jdbcTemplate.query(
            "select report_id, device_id, sync_name, created_at, size_bytes from diagnostic_reports order by created_at desc, report_id desc",
        ) { resultSet, _ ->
            DiagnosticReport(
                id = resultSet.getString("report_id"),
                deviceId = resultSet.getString("device_id"),
                syncName = resultSet.getString("sync_name"),
                createdAt = Instant.parse(resultSet.getString("created_at")),
                sizeBytes = resultSet.getLong("size_bytes"),
            )
        }
    }

    fun read(id: String): Pair<DiagnosticReport, ByteArray>? {
        // Returns null for a malformed or unknown id, a symbolic-link directory or file, or a
        // missing .log file.
        if (!REPORT_ID_PATTERN.matches(id)) {
            return null
        }
        val report = jdbcTemplate.query(
            "select report_id, device_id, sync_name, created_at, size_bytes from diagnostic_reports where report_id = ?",
            { resultSet, _ ->
                DiagnosticReport(
                    id = resultSet.getString("report_id"),
                    deviceId = resultSet.getString("device_id"),
                    syncName = resultSet.getString("sync_name"),
                    createdAt = Instant.parse(resultSet.getString("created_at")),
                    sizeBytes = resultSet.getLong("size_bytes"),
                )
            },
            id,
        ).firstOrNull() ?: return null
        val deviceDirectory = deviceDirectory(report.deviceId)
        if (Files.isSymbolicLink(deviceDirectory)) {
            return null
        }
        val file = deviceDirectory.resolve("${report.id}.log")
        if (Files.isSymbolicLink(file) || !Files.isRegularFile(file)) {
            return null
        }
        return report to Files.readAllBytes(file)
    }

    @Synchronized
    fun delete(id: String): Boolean {
        if (!REPORT_ID_PATTERN.matches(id)) {
            return false
        }
        val deviceId = jdbcTemplate.query(
            "select device_id from diagnostic_reports where report_id = ?",
            { resultSet, _ -> resultSet.getString("device_id") },
            id,
        ).firstOrNull() ?: return false
        // The stored device id is checked again before it becomes a path segment; a mismatch
        // returns false and leaves both row and file.
        if (!DEVICE_ID_PATTERN.matches(deviceId)) {
            return false
        }
        val deviceDirectory = deviceDirectory(deviceId)
        if (Files.isSymbolicLink(deviceDirectory)) {
            throw InvalidSyncRequestException("Invalid diagnostics directory")
        }
        Files.deleteIfExists(deviceDirectory.resolve("$id.log"))
        // The file is removed before the row, and the result is true only when exactly one row was
        // deleted.
        return jdbcTemplate.update("delete from diagnostic_reports where report_id = ?", id) == 1
    }

    // Deletes every report of the device beyond the newest MAX_REPORTS_PER_DEVICE ("limit -1" means no limit).
    private fun pruneDeviceReports(deviceId: String) {
        // Example: with 12 reports the offset of 10 returns the two oldest ids, each passed to
        // delete.
        jdbcTemplate.query(
            "select report_id from diagnostic_reports where device_id = ? order by created_at desc, report_id desc limit -1 offset ?",
            { resultSet, _ -> resultSet.getString("report_id") },
            deviceId,
            MAX_REPORTS_PER_DEVICE,
        ).forEach(::delete)
    }

    private fun deviceDirectory(deviceId: String): Path {
        return storageProperties.diagnosticsDirectory.resolve(deviceId)
    }

    companion object {
        const val MAX_REPORT_BYTES = 2 * 1024 * 1024
        const val MAX_REPORTS_PER_DEVICE = 10
        /**
         * One to 128 letters, digits, underscores or hyphens, so a device id resolves to a single
         * path segment.
         */
        private val DEVICE_ID_PATTERN = Regex("[A-Za-z0-9_-]{1,128}")
        /**
         * Matches the 36-character lowercase form that UUID.randomUUID().toString() gives in save.
         */
        private val REPORT_ID_PATTERN = Regex("[0-9a-f-]{36}")
    }
}
