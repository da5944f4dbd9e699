package com.quavera.sync

import com.quavera.storage.StorageRoutingService
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.createDirectories
import kotlin.io.path.isRegularFile
import kotlin.io.path.newInputStream
import kotlin.io.path.writeBytes
import org.springframework.stereotype.Service
import org.springframework.web.multipart.MultipartFile

@Service
class SyncStorageService(
    private val storageRoutingService: StorageRoutingService,
) {

    fun saveDocument(request: SyncDocumentRequest, syncName: String): SyncUploadResponse {
        val now = Instant.now()
        val documentType = request.documentType.required("documentType")
        val payload = request.payload.required("payload").toByteArray(StandardCharsets.UTF_8)
        // The hex epoch seconds and the process-wide counter are joined with no separator, e.g.
        // 255 s and counter 7 give "ff7". The counter keeps names distinct within one second.
        val fileName = "${documentType.safeFilePart()}_${syncName.required("syncName").safeFilePart()} _${now.toLegacyHexTimestamp()}${documentSequence.incrementAndGet()}.xml"
        val inbox = inboxDirectory(syncName)
        val target = inbox.resolve(fileName).normalize()
        // Normalizing and checking after resolve keeps a crafted documentType or syncName from
        // writing outside the inbox.
        ensureInside(inbox, target)

        target.parent.createDirectories()
        target.writeBytes(payload)
        return SyncUploadResponse(
            name = fileName,
            size = payload.size.toLong(),
            storedAt = now,
        )
    }

    /**
     * The stored name is the timestamp prefix, "sync-" with the sanitized sync name, then the
     * sanitized upload name, joined by "_".
     */
    fun saveFile(file: MultipartFile, syncName: String): SyncUploadResponse {
        val now = Instant.now()
        val safeSyncName = syncName.required("syncName").safeFilePart()
        // Blank or missing client names are rejected rather than replaced, so every stored file
        // keeps a recognizable name.
        val originalName = file.originalFilename?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw InvalidSyncRequestException("file name must not be blank")
        val safeOriginalName = originalName.safeUploadedFileName()
        val fileName = listOfNotNull(now.toStoragePrefix(), "sync-$safeSyncName", safeOriginalName)
            .joinToString("_")
        val inbox = inboxDirectory(syncName)
        val target = inbox.resolve("files").resolve(fileName).normalize()
        ensureInside(inbox, target)

        target.parent.createDirectories()
        // Two uploads with the same name in the same millisecond get one target name, and the
        // later one overwrites the earlier.
        file.inputStream.use { input ->
            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING)
        }

        // The size is read back from disk rather than trusted from the multipart header.
        return SyncUploadResponse(
            name = fileName,
            size = Files.size(target),
            storedAt = now,
        )
    }

    fun listOutboxFiles(syncName: String): List<OutboxFileResponse> {
        val outbox = outboxDirectory(syncName)
        // Creating the outbox first lets a new sync name list as empty instead of failing the
        // walk.
        outbox.createDirectories()

        return Files.walk(outbox).use { paths ->
            paths
                .filter { it.isRegularFile() }
                .filter { !it.isTableXmlSource() }
                .sorted()
                .map { path ->
                    val relativeName = outbox.relativize(path).toPortablePath()
                    OutboxFileResponse(
                        name = relativeName,
                        size = Files.size(path),
                        modifiedAt = Files.getLastModifiedTime(path).toInstant(),
                        contentType = path.contentType(),
                    )
                }
                .toList()
        }
    }

    fun openOutboxFile(name: String, syncName: String): OutboxFileContent {
        val path = resolveFile(outboxDirectory(syncName), name, "outbox file")
        if (!path.isRegularFile() || path.isTableXmlSource()) {
            throw OutboxFileNotFoundException(name)
        }

        // The returned stream is open, and the caller must close it.
        return OutboxFileContent(
            name = path.fileName.toString(),
            size = Files.size(path),
            contentType = path.contentType(),
            resource = Files.newInputStream(path),
        )
    }

    fun deleteOutboxFile(name: String, syncName: String) {
        val path = resolveFile(outboxDirectory(syncName), name, "outbox file")
        // Table sources stay hidden here too, so they can't be deleted by name.
        if (path.isTableXmlSource()) {
            throw OutboxFileNotFoundException(name)
        }
        if (!Files.deleteIfExists(path)) {
            throw OutboxFileNotFoundException(name)
        }
    }

    private fun inboxDirectory(syncName: String): Path {
        return storageRoutingService.inboxDirectory(syncName)
    }

    fun outboxDirectory(syncName: String): Path {
        return storageRoutingService.outboxDirectory(syncName)
    }

    private fun resolveFile(root: Path, name: String, resourceName: String): Path {
        // One leading "/" is tolerated. Empty, "." or ".." segments and backslashes are rejected,
        // e.g. "a//b" or "../x".
        val safeName = name.required("name").removePrefix("/")
        if (safeName.contains('\\') || safeName.startsWith("/") || safeName.split('/').any { it.isBlank() || it == "." || it == ".." }) {
            throw InvalidSyncRequestException("$resourceName name must be a safe relative path")
        }

        return root.resolve(safeName).normalize().also { ensureInside(root, it) }
    }

    private fun ensureInside(root: Path, path: Path) {
        if (!path.toAbsolutePath().normalize().startsWith(root.toAbsolutePath().normalize())) {
            throw InvalidSyncRequestException("path escapes configured data directory")
        }
    }

    private fun String.required(fieldName: String): String {
        val value = trim()
        if (value.isBlank()) {
            throw InvalidSyncRequestException("$fieldName must not be blank")
        }
        return value
    }

    private fun String.safeFilePart(): String {
        // Runs of other characters collapse to one "_", e.g. "a b/c" becomes "a_b_c". An
        // all-symbol input becomes "value".
        return replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_').ifBlank { "value" }
    }

    private fun String.safeUploadedFileName(): String {
        if (contains('/') || contains('\\') || this == "." || this == "..") {
            throw InvalidSyncRequestException("file name must not contain path separators")
        }
        return safeFilePart()
    }

    /**
     * yyyy-MM-ddTHH:mm:ss.SSSZ becomes yyyyMMddTHHmmssSSS, which sorts by time and is safe in file
     * names.
     */
    private fun Instant.toStoragePrefix(): String {
        return toString()
            .replace(":", "")
            .replace("-", "")
            .replace(".", "")
            .removeSuffix("Z")
    }

    private fun Instant.toLegacyHexTimestamp(): String {
        return epochSecond.toString(16)
    }

    private fun Path.contentType(): String {
        return Files.probeContentType(this) ?: "application/octet-stream"
    }

    private fun Path.toPortablePath(): String {
        return iterator().asSequence().joinToString("/") { it.toString() }
    }

    // XML files whose root element is <table> are treated as hidden sources, not outbox files.
    private fun Path.isTableXmlSource(): Boolean {
        if (!fileName.toString().endsWith(".xml", ignoreCase = true)) {
            return false
        }

        // Any read or parse failure counts as not a table source, so the file stays listed. With
        // DOCTYPE disallowed, such documents are always listed.
        return runCatching {
            newInputStream().use { input ->
                tableXmlDocumentBuilderFactory.newDocumentBuilder()
                    .parse(input)
                    .documentElement
                    ?.tagName == "table"
            }
        }.getOrDefault(false)
    }

    private companion object {
        /**
         * This is shared by all instances and never reset, so it only grows for the life of the
         * process.
         */
        val documentSequence = AtomicLong()
        val tableXmlDocumentBuilderFactory = DocumentBuilderFactory.newInstance().apply {
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            isExpandEntityReferences = false
            isNamespaceAware = false
        }
    }
}
