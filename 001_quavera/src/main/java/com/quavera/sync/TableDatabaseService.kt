package com.quavera.sync

import com.quavera.config.StorageProperties
import com.quavera.storage.StorageRoutingService
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

@Service
class TableDatabaseService @Autowired constructor(
    private val storageProperties: StorageProperties,
    private val storageRoutingService: StorageRoutingService?,
) {
    /**
     * Without a routing service, every syncName resolves to the single configured outbox
     * directory.
     */
    constructor(storageProperties: StorageProperties) : this(storageProperties, null)

    fun listTables(syncName: String = DEFAULT_SYNC_NAME): List<OutboxTableResponse> =
        with(storageRoutingService?.outboxDirectory(syncName) ?: storageProperties.outboxDirectory) {
            // Creating the directory makes a missing outbox list as empty instead of failing.
            Files.createDirectories(this)
            Files.list(this).use { paths ->
                paths.filter { Files.isRegularFile(it) }
                .filter { isTableXmlSource(it) }
                .sorted()
                .map {
                    OutboxTableResponse(
                        name = withoutXmlExtension(it.fileName.toString()) + ".db",
                        originalName = it.fileName.toString(),
                        lastModifiedAt = Files.getLastModifiedTime(it).toInstant(),
                    )
                }
                .toList()
            }
        }

    fun openTableDatabase(
        name: String,
        syncName: String = DEFAULT_SYNC_NAME,
    ): OutboxFileContent {
        val tableFileName = required(name, "name")
        val source = resolveTableXml(tableFileName, syncName)
        if (!Files.isRegularFile(source)) {
            throw OutboxFileNotFoundException(tableFileName)
        }

        val databasePath = cachedDatabasePath(tableFileName, syncName)
        if (shouldRebuild(source, databasePath)) {
            logger.debug("[{}] Rebuilding table cache for '{}'", syncName, tableFileName)
            buildDatabase(source, databasePath)
        } else {
            logger.debug("[{}] Using table cache for '{}'", syncName, tableFileName)
        }

        // The returned stream is open on the cache file, and the caller must close it.
        return OutboxFileContent(
            name = withoutXmlExtension(tableFileName) + ".db",
            sizeBytes = Files.size(databasePath),
            contentType = "application/vnd.sqlite3",
            content = Files.newInputStream(databasePath),
        )
    }

    private fun buildDatabase(source: Path, databasePath: Path) {
        Files.createDirectories(databasePath.parent)
        // The old file is removed before connecting; otherwise SQLite would open it and "create
        // table" would fail on the existing table.
        Files.deleteIfExists(databasePath)
        val table = parseTableXml(source)

        DriverManager.getConnection("jdbc:sqlite:${databasePath.toAbsolutePath()}").use { connection ->
            connection.autoCommit = false
            connection.createStatement().use { statement ->
                statement.execute("pragma encoding = \"UTF-8\"")
                statement.execute(
                    buildString {
                        append("create table ")
                        append(tableIdentifier(table.name))
                        append("(")
                        append(sqlIdentifier(ID_FIELD_NAME))
                        append(" integer primary key")
                        table.fields.joinTo(this, prefix = ", ", postfix = ")") {
                            "${sqlIdentifier(it.name)} ${it.type.sqliteType}"
                        }
                    },
                )
                // The first field never gets an index, even when its legacy type contains "KEY";
                // only later fields with "KEY" in their type do.
                table.fields.drop(1)
                    .filter { it.hasIndex }
                    .forEach { field ->
                        statement.execute(
                            "create index ${sqlIdentifier(table.name + "Idx_" + field.name)} " +
                                "on ${tableIdentifier(table.name)} (${sqlIdentifier(field.name)})",
                        )
                    }
                // One metadata row per column: the generated _id first (as INT64), then each field
                // in schema order.
                statement.execute("create table PO_TablesInfo (\"table\" text, \"field\" text, \"type\" integer, \"view\" text)")
            }

            connection.prepareStatement("insert into PO_TablesInfo values (?, ?, ?, ?)").use { statement ->
                statement.setString(1, table.name)
                statement.setString(2, ID_FIELD_NAME)
                statement.setInt(3, TableFieldType.INT64.eldbType)
                statement.setString(4, ID_FIELD_NAME)
                statement.addBatch()
                table.fields.forEach { field ->
                    statement.setString(1, table.name)
                    statement.setString(2, field.name)
                    statement.setInt(3, field.type.eldbType)
                    statement.setString(4, field.view)
                    statement.addBatch()
                }
                statement.executeBatch()
            }

            val insertColumns = listOf(ID_FIELD_NAME) + table.fields.map { it.name }
            connection.prepareStatement(
                buildString {
                    append("insert into ")
                    append(tableIdentifier(table.name))
                    append(" (")
                    append(insertColumns.joinToString(", ") { sqlIdentifier(it) })
                    append(") values (")
                    append(insertColumns.joinToString(", ") { "?" })
                    append(")")
                },
            ).use { statement ->
                table.records.forEachIndexed { index, record ->
                    statement.setInt(1, index + 1)
                    // A record shorter than the schema leaves its trailing fields unset. Nullable
                    // types bind SQL null and skip to the next field (the return leaves this
                    // field's lambda, not the record loop). TEXT and BLOB fields get an empty
                    // string instead.
                    table.fields.forEachIndexed { fieldIndex, field ->
                        val value = record.values.getOrNull(fieldIndex)
                            ?: if (field.type.nullableWhenMissing) {
                                statement.setObject(fieldIndex + 2, null)
                                return@forEachIndexed
                            } else {
                                ""
                            }
                        field.type.bind(statement, fieldIndex + 2, value)
                    }
                    statement.addBatch()
                }
                statement.executeBatch()
            }
            connection.commit()
        }
    }

    private fun parseTableXml(source: Path): ParsedTable {
        val document = Files.newInputStream(source).use {
            documentBuilderFactory.newDocumentBuilder().parse(it)
        }
        // The first "table" element anywhere is used, whereas the listing requires it to be the
        // root.
        val tableElement = document.getElementsByTagName("table").asElements().firstOrNull()
            ?: throw InvalidSyncRequestException("table XML must contain table element")
        val tableName = tableElement.getAttribute("name").trim()
        if (tableName.isBlank()) {
            throw InvalidSyncRequestException("table XML table name must not be blank")
        }

        val schema = document.getElementsByTagName("schema").asElements().firstOrNull()
            ?: throw InvalidSyncRequestException("table XML must contain schema element")
        val data = document.getElementsByTagName("data").asElements().firstOrNull()
            ?: throw InvalidSyncRequestException("table XML must contain data element")

        val schemaFields = schema.childElements("field").map { field ->
            val name = field.getAttribute("name").trim()
            if (name.isBlank()) {
                throw InvalidSyncRequestException("table XML field name must not be blank")
            }
            val legacyType = field.getAttribute("type").trim()
            if (legacyType.isBlank()) {
                throw InvalidSyncRequestException("table XML field type must not be blank")
            }
            TableField(
                name = name,
                type = TableFieldType.fromLegacyType(legacyType),
                view = field.getAttribute("view").trim(),
                hasIndex = field.getAttribute("type").contains("KEY", ignoreCase = true),
            )
        }
        // An id column in the XML is dropped; the database generates its own row ids.
        val hasIdField = schemaFields.firstOrNull()?.name in setOf("id", "_id")
        val fields = if (hasIdField) schemaFields.drop(1) else schemaFields
        if (fields.isEmpty()) {
            throw InvalidSyncRequestException("table XML schema must contain fields")
        }

        val records = data.childElements("record").map { record ->
            val values = record.childElements("f").map { it.textContent.orEmpty() }
            // Records must still carry the dropped id value, e.g. schema id,a,b gives 2 fields but
            // expects 3 values per record.
            val expectedFields = fields.size + if (hasIdField) 1 else 0
            if (values.size != expectedFields) {
                throw InvalidSyncRequestException("table XML record field count does not match schema")
            }
            TableRecord(values = if (hasIdField) values.drop(1) else values)
        }

        return ParsedTable(name = tableName, fields = fields, records = records)
    }

    private fun shouldRebuild(source: Path, databasePath: Path): Boolean {
        if (!Files.isRegularFile(databasePath)) {
            return true
        }
        val sourceModifiedAt = Files.getLastModifiedTime(source).toInstant()
        val databaseModifiedAt = Files.getLastModifiedTime(databasePath).toInstant()
        // Equal timestamps keep the cache; only a strictly newer source triggers a rebuild.
        return sourceModifiedAt > databaseModifiedAt
    }

    private fun resolveTableXml(name: String, syncName: String): Path {
        val fileName = if (name.endsWith(".xml")) name else "$name.xml"
        val directory = storageRoutingService?.outboxDirectory(syncName) ?: storageProperties.outboxDirectory
        return resolveSafe(directory, fileName, "table XML")
    }

    private fun cachedDatabasePath(name: String, syncName: String): Path {
        val fileName = withoutXmlExtension(name) + ".db"
        val sourceDir = storageRoutingService?.outboxDirectory(syncName) ?: storageProperties.outboxDirectory
        val sourceKey = cacheKey(sourceDir)
        // Layout is cache/tables/<format version>/<syncName>/<source key>. Changing the version
        // constant makes every table rebuild into a fresh directory.
        val cacheDir = storageProperties.cacheDirectory.resolve("tables").resolve(TABLE_CACHE_FORMAT_VERSION).resolve(syncName).resolve(sourceKey).normalize()
        return resolveSafe(cacheDir, fileName, "cached table")
    }

    // Short hex key of the source directory, so different outboxes get separate caches.
    private fun cacheKey(path: Path): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(path.toAbsolutePath().normalize().toString().toByteArray())
        // The first 8 digest bytes give a 16-character lowercase hex key.
        return digest.take(8).joinToString("") { "%02x".format(it) }
    }

    private fun resolveSafe(directory: Path, fileName: String, resourceName: String): Path {
        val name = required(fileName, "name")
        // Names containing separators are rejected first; the prefix check below then catches any
        // remaining escape after normalisation.
        if (name.contains('/') || name.contains('\\') || name == "." || name == "..") {
            throw InvalidSyncRequestException("$resourceName name must not contain path separators")
        }
        val path = directory.resolve(name).normalize()
        val normalizedDirectory = directory.toAbsolutePath().normalize()
        if (!path.toAbsolutePath().normalize().startsWith(normalizedDirectory)) {
            throw InvalidSyncRequestException("$resourceName path escapes configured data directory")
        }
        return path
    }

    private fun isTableXmlSource(path: Path): Boolean {
        if (!path.fileName.toString().endsWith(".xml", ignoreCase = true)) {
            return false
        }
        // Unreadable or malformed XML, or a root element other than "table", just leaves the file
        // out of the listing.
        return runCatching {
            Files.newInputStream(path).use { input ->
                val document = documentBuilderFactory.newDocumentBuilder().parse(input)
                document.documentElement?.tagName == "table"
            }
        }.getOrDefault(false)
    }

    private fun required(value: String, fieldName: String): String =
        value.trim().ifBlank {
            throw InvalidSyncRequestException("$fieldName must not be blank")
        }

    private fun withoutXmlExtension(name: String): String =
        if (name.endsWith(".xml", ignoreCase = true)) {
            name.dropLast(".xml".length)
        } else {
            name
        }

    private fun tableIdentifier(value: String): String =
        "`${value.replace("`", "``")}`"

    private fun sqlIdentifier(value: String): String =
        "\"${value.replace("\"", "\"\"")}\""

    private fun NodeList.asElements(): List<Element> =
        (0 until length).mapNotNull { item(it) as? Element }

    private fun Element.childElements(tagName: String): List<Element> =
        (0 until childNodes.length)
            .mapNotNull { childNodes.item(it) }
            .filter { it.nodeType == Node.ELEMENT_NODE && it.nodeName == tagName }
            .map { it as Element }

    private data class ParsedTable(
        val name: String,
        val fields: List<TableField>,
        val records: List<TableRecord>,
    )

    private data class TableField(
        val name: String,
        val type: TableFieldType,
        val view: String,
        val hasIndex: Boolean,
    )

    private data class TableRecord(
        val values: List<String>,
    )

    private enum class TableFieldType(
        val sqliteType: String,
        val eldbType: Int,
        val nullableWhenMissing: Boolean,
    ) {
        INTEGER("integer", 1, true),
        REAL("real", 2, true),
        TEXT("text", 3, false),
        BLOB("blob", 4, false),
        DATE("integer", 11, true),
        INT64("integer", 12, true),
        ;

        fun bind(statement: PreparedStatement, index: Int, value: String) {
            // A blank value becomes null only for nullable types. TEXT and BLOB keep it as a
            // string.
            if (value.isBlank() && nullableWhenMissing) {
                statement.setObject(index, null)
            } else {
                // Only INTEGER and INT64 accept hex, e.g. "0x1F" is stored as "31". Invalid hex,
                // or a value above Long.MAX_VALUE such as "0xFFFFFFFFFFFFFFFF", throws
                // NumberFormatException.
                val boundValue = if (this in setOf(INTEGER, INT64) && value.startsWith("0x", ignoreCase = true)) {
                    value.substring(2).toLong(16).toString()
                } else {
                    value
                }
                statement.setString(index, boundValue)
            }
        }

        companion object {
            fun fromLegacyType(type: String): TableFieldType {
                val normalized = type.uppercase(Locale.ROOT)
                return when {
                    // Order matters: "INT64" also contains "INT", so it must be tested first. A
                    // type naming both INT and DATE becomes INTEGER. Anything matching none of
                    // these is rejected.
                    normalized.contains("INT64") -> INT64
                    normalized.contains("LONG") || normalized.contains("INT") -> INTEGER
                    normalized.contains("DATE") -> DATE
                    normalized.contains("CHAR") || normalized.contains("TEXT") -> TEXT
                    normalized.contains("FLOAT") || normalized.contains("REAL") -> REAL
                    normalized.contains("BLOB") -> BLOB
                    else -> throw InvalidSyncRequestException("unknown table XML field type: $type")
                }
            }
        }
    }

    private companion object {
        const val DEFAULT_SYNC_NAME = "default"
        const val TABLE_CACHE_FORMAT_VERSION = "v2"
        const val ID_FIELD_NAME = "_id"
        val logger = LoggerFactory.getLogger(TableDatabaseService::class.java)
        /**
         * The factory is shared; a new DocumentBuilder is created per parse because builders are
         * not thread-safe.
         */
        val documentBuilderFactory = DocumentBuilderFactory.newInstance().apply {
            // DOCTYPE declarations are refused, so such files fail to parse rather than pull in
            // external entities.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            isExpandEntityReferences = false
            isNamespaceAware = false
        }
    }
}
