/*
 * Stores documents and uploaded files in a per-sync inbox, and lets callers list, read and delete
 * files in a per-sync outbox; StorageRoutingService supplies both directories. Every incoming name
 * goes through the sanitizing helpers and ensureInside before the disk is touched. saveDocumentV2
 * converts the request to legacy XML and records a SHA-256 receipt in document_receipts. It hands
 * the bytes to saveDocument, so repeating an upload of the same revision returns the first
 * receipt. Outbox listings hide table XML sources and settlements.xml, and merge in shared product
 * images, which this service treats as read-only.
 */
package com.quavera.sync

import com.quavera.storage.StorageRoutingService
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import javax.xml.parsers.DocumentBuilderFactory
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.core.RowMapper
import org.springframework.stereotype.Service
import org.springframework.web.multipart.MultipartFile

@Service
class SyncStorageService(
    private val storageRoutingService: StorageRoutingService,
    private val jdbcTemplate: JdbcTemplate,
    private val productImages: ProductImageService
) {
    /**
     * Writes the trimmed payload as a new XML file in the inbox. The name combines the sanitized
     * document type and sync name with a hex timestamp and the in-memory sequence, so two calls in
     * the same second still get distinct names.
     */
    fun saveDocument(request: SyncDocumentRequest, syncName: String): SyncUploadResponse {
        val now = Instant.now()
        val documentType = required(request.documentType, "documentType")
        val payload = required(request.payload, "payload").toByteArray()
        val safeSyncName = required(syncName, "syncName").safeFilePart()
        val fileBaseName = documentType.safeFilePart()
        // The hex seconds and the sequence are joined without a separator: epoch second 1700000000
        // gives 6553f100, and sequence 7 then yields 6553f1007.
        val fileName = "${fileBaseName}_$safeSyncName _${legacyHexTimestamp(now)}${documentSequence.incrementAndGet()}.xml"
        val inbox = inboxDirectory(syncName)
        val target = inbox.resolve(fileName).normalize()
        // Rejects the write if normalization placed the target outside the inbox; safeFilePart has
        // already replaced slashes, so this is a second check.
        ensureInside(inbox, target)

        Files.createDirectories(target.parent)
        Files.write(target, payload)

        return SyncUploadResponse(
            name = fileName,
            size = payload.size.toLong(),
            storedAt = now
        )
    }

    /**
     * Blank ids, negative revisions and repeated table names fail with IllegalArgumentException
     * before any conversion or storage happens.
     */
    fun saveDocumentV2(request: SyncDocumentV2Request, syncName: String): SyncDocumentV2Response {
        require(request.documentId.isNotBlank()) { "documentId must not be blank" }
        require(request.revision >= 0) { "revision must not be negative" }
        require(request.tables.map { it.name }.distinct().size == request.tables.size) { "table names must be unique" }
        val legacyXml = request.toLegacyXml(syncName)
        val payload = legacyXml.toByteArray(StandardCharsets.UTF_8)
        // Lowercase hex SHA-256 of the UTF-8 legacy XML, 64 characters long; each byte is
        // formatted as two digits so leading zeros are kept.
        val hash = MessageDigest.getInstance("SHA-256").digest(payload).joinToString("") { "%02x".format(it) }
        // A revision that was already accepted is answered from its receipt, as long as the content is identical
        val existing = jdbcTemplate.query(
            "select payload_hash, name, size, accepted_at from document_receipts where sync_name = ? and document_id = ? and revision = ?",
            RowMapper { rs, _ -> arrayOf<Any?>(rs.getString(1), rs.getString(2), rs.getLong(3), Instant.parse(rs.getString(4))) },
            syncName, request.documentId, request.revision
        ).firstOrNull()
        // The row arrives as an array: index 0 is the hash, 1 the stored name, 2 the size, and 3
        // the acceptance time, parsed back from the ISO text written on insert.
        if (existing != null) {
            // The same key with a different hash fails instead of overwriting; a matching hash
            // returns the original file name and time without writing again.
            require(existing[0] == hash) { "document revision was already uploaded with different content" }
            return SyncDocumentV2Response(request.documentId, request.revision, "accepted", existing[1] as String, existing[3] as Instant)
        }
        // The file is stored first, and the receipt then records the name, size and time that
        // saveDocument returned.
        val stored = saveDocument(SyncDocumentRequest(request.documentType, request.documentId, String(payload, StandardCharsets.UTF_8)), syncName)
        jdbcTemplate.update(
            "insert into document_receipts(sync_name, document_id, revision, payload_hash, name, size, accepted_at) values (?, ?, ?, ?, ?, ?, ?)",
            syncName, request.documentId, request.revision, hash, stored.name, stored.size, stored.storedAt.toString()
        )
        return SyncDocumentV2Response(request.documentId, request.revision, "accepted", stored.name, stored.storedAt)
    }

    /**
     * Streams an upload into the inbox's files subdirectory. Its name is the storage prefix, the
     * sync marker and the sanitized original name joined by underscores, and a file with the same
     * name is replaced.
     */
    fun saveFile(file: MultipartFile, syncName: String): SyncUploadResponse {
        val now = Instant.now()
        val safeSyncName = required(syncName, "syncName").safeFilePart()
        // Missing or whitespace-only original names are rejected; names containing slashes or
        // backslashes fail in safeUploadedFileName instead of being sanitized.
        val originalName = file.originalFilename?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw InvalidSyncRequestException("file name must not be blank")
        val fileName = listOf(
            now.toStoragePrefix(),
            "sync-$safeSyncName",
            originalName.safeUploadedFileName()
        ).joinToString("_")
        val inbox = inboxDirectory(syncName)
        val target = inbox.resolve("files").resolve(fileName).normalize()
        ensureInside(inbox, target)

        Files.createDirectories(target.parent)
        file.inputStream.use { input ->
            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING)
        }

        // The size is read from disk after the copy, not taken from the multipart metadata.
        return SyncUploadResponse(
            name = fileName,
            size = Files.size(target),
            storedAt = now
        )
    }

    /**
     * Creates the outbox first, so a missing directory yields an empty walk instead of an
     * exception.
     */
    fun listOutboxFiles(syncName: String): List<OutboxFileResponse> {
        val outbox = outboxDirectory(syncName)
        Files.createDirectories(outbox)

        // Files.walk is closed by use. Entries under a top-level images segment are skipped
        // because shared product images fill that space below; Path.startsWith compares whole
        // segments, so images2/x stays listed.
        val routedFiles = Files.walk(outbox).use { stream ->
            stream
                .filter { Files.isRegularFile(it) }
                .filter { !isTableXmlSource(it) }
                .filter { !outbox.relativize(it).startsWith("images") }
                .sorted()
                .map { path ->
                    val relativePath = outbox.relativize(path)
                    OutboxFileResponse(
                        name = relativePath.toPortablePath(),
                        size = Files.size(path),
                        modifiedAt = Files.getLastModifiedTime(path).toInstant(),
                        contentType = path.contentType()
                    )
                }
                .toList()
        }
        // Shared product images take precedence over routed files with the same name
        return (routedFiles + productImages.list()).associateBy { it.name }.values.sortedBy { it.name }
    }

    fun openOutboxFile(name: String, syncName: String): OutboxFileContent {
        // Names under images/, with or without a leading slash, are served by ProductImageService
        // and never resolved against the outbox.
        if (name.removePrefix("/").startsWith("images/")) return productImages.openLegacyPath(name).file
        val path = resolveFile(outboxDirectory(syncName), name, "outbox file")
        // Table XML sources answer as not found, so callers cannot tell them apart from files that
        // do not exist.
        if (!Files.isRegularFile(path) || isTableXmlSource(path)) throw OutboxFileNotFoundException(name)

        // The returned stream is open, and the caller must close it.
        return OutboxFileContent(
            name = path.fileName.toString(),
            size = Files.size(path),
            contentType = path.contentType(),
            inputStream = Files.newInputStream(path)
        )
    }

    fun deleteOutboxFile(name: String, syncName: String) {
        if (name.removePrefix("/").startsWith("images/")) throw InvalidSyncRequestException("Shared product images are read-only")
        val path = resolveFile(outboxDirectory(syncName), name, "outbox file")
        if (isTableXmlSource(path)) throw OutboxFileNotFoundException(name)
        // The table-source check runs first, so those files survive delete requests;
        // deleteIfExists returns false when nothing was there, which maps to not found.
        if (!Files.deleteIfExists(path)) throw OutboxFileNotFoundException(name)
    }

    private fun inboxDirectory(syncName: String): Path = storageRoutingService.inboxDirectory(syncName)

    fun outboxDirectory(syncName: String): Path = storageRoutingService.outboxDirectory(syncName)

    /**
     * Accepts only plain relative paths. After one leading slash is dropped, any backslash,
     * another leading slash, an empty segment, '.' or '..' fails, so 'a//b', 'dir/' and 'x/../y'
     * are all rejected.
     */
    private fun resolveFile(root: Path, name: String, resourceName: String): Path {
        val safeName = required(name, "name").removePrefix("/")
        if (safeName.contains('\\') || safeName.startsWith("/") || safeName.split('/').any { it.isBlank() || it == "." || it == ".." }) {
            throw InvalidSyncRequestException("$resourceName name must be a safe relative path")
        }
        val resolved = root.resolve(safeName).normalize()
        ensureInside(root, resolved)
        return resolved
    }

    private fun ensureInside(root: Path, path: Path) {
        // Both sides are made absolute and normalized, and Path.startsWith matches whole segments,
        // so /data/inbox2 does not count as inside /data/inbox.
        if (!path.toAbsolutePath().normalize().startsWith(root.toAbsolutePath().normalize())) {
            throw InvalidSyncRequestException("path escapes configured data directory")
        }
    }

    /**
     * Returns the trimmed value, so callers store and compare trimmed text.
     */
    private fun required(value: String, fieldName: String): String {
        val clean = value.trim()
        if (clean.isBlank()) throw InvalidSyncRequestException("$fieldName must not be blank")
        return clean
    }

    /**
     * Each run of disallowed characters becomes one underscore, then underscores at the edges are
     * dropped: 'shop 1' becomes 'shop_1', and '///' ends up empty and becomes 'value'.
     */
    private fun String.safeFilePart(): String = replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_').ifBlank { "value" }

    private fun String.safeUploadedFileName(): String =
        if (contains('/') || contains('\\') || this == "." || this == "..") throw InvalidSyncRequestException("file name must not contain path separators") else safeFilePart()

    /**
     * Removes ':', '-', '.' and the trailing Z from the ISO-8601 text, leaving a compact UTC
     * prefix of digits and the T separator.
     */
    private fun Instant.toStoragePrefix(): String = toString()
        .replace(":", "")
        .replace("-", "")
        .replace(".", "")
        .removeSuffix("Z")

    private fun legacyHexTimestamp(instant: Instant): String =
        instant.epochSecond.toString(16)

    /**
     * probeContentType can return null for unknown types, and then application/octet-stream is
     * used.
     */
    private fun Path.contentType(): String = Files.probeContentType(this) ?: "application/octet-stream"

    /**
     * Joins path segments with '/' whatever the platform separator, matching the form that
     * openOutboxFile and deleteOutboxFile accept.
     */
    private fun Path.toPortablePath(): String =
        joinToString("/") { it.toString() }

    // Table XML sources (root element <table>) and settlements.xml are internal and never exposed
    private fun isTableXmlSource(path: Path): Boolean =
        path.fileName.toString().equals("settlements.xml", ignoreCase = true) ||
            (path.fileName.toString().endsWith(".xml", ignoreCase = true) &&
            runCatching {
                // Only .xml files are parsed, and only a root tag of exactly "table" matches; a
                // prefixed x:table does not. Any read or parse failure counts as not a table
                // source, including a DOCTYPE the factory refuses, so such files stay visible.
                Files.newInputStream(path).use { stream ->
                    tableXmlDocumentBuilderFactory.newDocumentBuilder()
                        .parse(stream)
                        .documentElement
                        ?.tagName == "table"
                }
            }.getOrDefault(false))

    private companion object {
        // A process-wide counter that starts at zero, so the first document name gets 1; it is not
        // persisted.
        private val documentSequence = AtomicLong()
        // Configured once: documents with a DOCTYPE fail to parse, and external entities are not
        // loaded.
        private val tableXmlDocumentBuilderFactory = DocumentBuilderFactory.newInstance().apply {
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            isExpandEntityReferences = false
            isNamespaceAware = false
        }
    }
}


/**
 * Delegates the conversion to LegacyDocumentXmlAdapter; saveDocumentV2 hashes and stores exactly
 * this text.
 */
private fun SyncDocumentV2Request.toLegacyXml(syncName: String): String = LegacyDocumentXmlAdapter.adapt(this, syncName)

/**
 * Escapes & first so the entities added afterwards are not escaped again: a<b&"c" becomes
 * a&lt;b&amp;&quot;c&quot;. Apostrophes pass through unchanged.
 */
internal fun String.xml(): String = replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")
