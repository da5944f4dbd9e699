/*
 * Turns table XML files in a sync's outbox directory into SQLite database files and lists the
 * tables that are available. listTables scans the outbox for XML files whose root element is
 * table, attaches titles from an optional custom_tables.xml manifest and checks that the manifest
 * agrees with those files. openTableDatabase maps a requested name to its XML source, rebuilds a
 * cached .db under the cache directory when the cache is missing or older than the source, and
 * returns an open stream over it. Requests for settlements go to the snapshot service instead. The
 * outbox comes from the routing service when one is present, otherwise from the storage
 * properties.
 */
package com.quavera.sync

import com.quavera.config.StorageProperties
import com.quavera.storage.StorageRoutingService
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.sql.DriverManager
import java.sql.PreparedStatement
import javax.xml.parsers.DocumentBuilderFactory
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

/**
 * Both collaborators are nullable. When either is absent, its part of the behaviour falls back or
 * is skipped rather than failing at construction.
 */
@Service
class TableDatabaseService @Autowired constructor(
    private val storageProperties: StorageProperties,
    private val storageRoutingService: StorageRoutingService?,
    private val settlementsSnapshotService: SettlementsSnapshotService?
) {
    /**
     * With only storage properties, every sync name shares storageProperties.outboxDirectory.
     * Settlements are never listed, and opening them throws OutboxFileNotFoundException.
     */
    constructor(storageProperties: StorageProperties) : this(storageProperties, null, null)

    /**
     * Builds one response per XML file in the outbox whose root element parses as table, sorted by
     * path. For example, orders.xml becomes ("orders.db", "orders.xml", its modified time, the
     * manifest title for "orders" or null). It then validates the manifest against those files
     * before returning.
     */
    fun listTables(
        syncName: String = DEFAULT_SYNC_NAME,
        includeSettlements: Boolean = false
    ): List<OutboxTableResponse> {
        // Without a routing service, syncName does not affect which directory is listed.
        val outboxDirectory = storageRoutingService?.outboxDirectory(syncName) ?: storageProperties.outboxDirectory
        // Creating the directory first keeps Files.list from failing for a sync that has no outbox
        // yet.
        Files.createDirectories(outboxDirectory)
        val titles = readCustomTableTitles(outboxDirectory)

        val tables = Files.list(outboxDirectory).use { paths ->
            paths
                .filter { Files.isRegularFile(it) }
                .filter { isTableXmlSource(it) }
                .sorted()
                .map { path ->
                    val sourceName = path.fileName.toString()
                    val name = sourceName.withoutXmlExtension()
                    OutboxTableResponse(
                        "$name.db",
                        sourceName,
                        Files.getLastModifiedTime(path).toInstant(),
                        titles[name]
                    )
                }
                .toList()
        }
        val sourceNames = tables.mapTo(mutableSetOf()) { it.sourceName.withoutXmlExtension() }
        // Every manifest name must match a listed source with its extension removed. Otherwise an
        // IllegalArgumentException is thrown and nothing is listed.
        require(titles.keys.all(sourceNames::contains)) {
            "custom_tables.xml references a missing table XML source"
        }
        // The first call cannot fail here because the require above guarantees a matching source.
        // Each named source is parsed again so its root name attribute can be compared with the
        // manifest key.
        titles.keys.forEach { name ->
            val source = tables.first { it.sourceName.withoutXmlExtension() == name }.sourceName
            val actualName = Files.newInputStream(outboxDirectory.resolve(source)).use { input ->
                documentBuilderFactory.newDocumentBuilder().parse(input).documentElement.getAttribute("name").trim()
            }
            require(actualName == name) {
                "custom_tables.xml name '$name' does not match the table XML name '$actualName'"
            }
        }
        // The settlements entry is appended last, and only when the service exists and available
        // returns non-null.
        return if (includeSettlements) {
            tables + listOfNotNull(settlementsSnapshotService?.available(syncName))
        } else {
            tables
        }
    }

    /**
     * A missing manifest yields an empty map, so there are no titles and listTables skips its
     * manifest checks. The accepted shape is a custom-tables root whose only element children are
     * table entries, each holding one name and one label.
     */
    private fun readCustomTableTitles(outboxDirectory: Path): Map<String, String> {
        val manifest = outboxDirectory.resolve(CUSTOM_TABLES_FILENAME)
        if (!Files.isRegularFile(manifest)) {
            return emptyMap()
        }
        val document = Files.newInputStream(manifest).use { input ->
            documentBuilderFactory.newDocumentBuilder().parse(input)
        }
        require(document.documentElement?.tagName == "custom-tables") {
            "custom_tables.xml must have a custom-tables root element"
        }
        val tableElements = document.documentElement.elementChildren()
        require(tableElements.all { it.tagName == "table" }) {
            "custom_tables.xml may contain only table entries"
        }
        val entries = tableElements.map { entry ->
            val children = entry.elementChildren()
            // Comparing the sorted tag names with exactly [label, name] allows either order but
            // rejects missing, repeated or extra child elements. This also guarantees that the
            // singleOrNull calls below find one element.
            require(children.map { it.tagName }.sorted() == listOf("label", "name")) {
                "custom_tables.xml table entries must contain exactly one name and label"
            }
            val name = entry.childElements("name").singleOrNull()?.textContent?.trim().orEmpty()
            val title = entry.childElements("label").singleOrNull()?.textContent?.trim().orEmpty()
            require(name.isNotBlank() && title.isNotBlank()) {
                "custom_tables.xml entries must have a name and label"
            }
            // The pattern admits only letters, digits, underscore and hyphen, so a name such as
            // "orders.v2" or "a/b" is rejected.
            require(name.matches(CUSTOM_TABLE_NAME_PATTERN)) {
                "custom_tables.xml contains an invalid table name"
            }
            name to title
        }
        // Duplicates are rejected here because toMap would otherwise silently keep only the last
        // title.
        require(entries.map { it.first }.distinct().size == entries.size) {
            "custom_tables.xml contains duplicate table names"
        }
        return entries.toMap()
    }

    /**
     * The name is trimmed and accepted with or without an .xml suffix. The source must exist as a
     * regular file in the outbox, otherwise OutboxFileNotFoundException is thrown.
     */
    fun openTableDatabase(
        name: String,
        syncName: String = DEFAULT_SYNC_NAME
    ): OutboxFileContent {
        val requestedName = required(name, "name")
        // Both spellings are routed to the snapshot service. A missing service or a null result
        // from open becomes not found.
        if (requestedName == "settlements" || requestedName == "settlements.xml") {
            return settlementsSnapshotService?.open(syncName)
                ?: throw OutboxFileNotFoundException(requestedName)
        }
        val source = resolveTableXml(requestedName, syncName)
        if (!Files.isRegularFile(source)) {
            throw OutboxFileNotFoundException(requestedName)
        }
        // The cache file is rebuilt only when shouldRebuild says so. Otherwise the existing .db is
        // served as is.
        val database = cachedDatabasePath(requestedName, syncName)
        if (shouldRebuild(source, database)) {
            logger.debug("[{}] Rebuilding table cache for '{}'", syncName, requestedName)
            try {
                buildDatabase(source, database)
            } catch (ex: Exception) {
                // A failed build leaves a rolled-back, empty file that must not be served later.
                Files.deleteIfExists(database)
                throw ex
            }
        } else {
            logger.debug("[{}] Using table cache for '{}'", syncName, requestedName)
        }
        // The size is read before the stream is opened, and the returned stream is left open for
        // the caller to close. A request for "orders.xml" is served as "orders.db".
        return OutboxFileContent(
            "${requestedName.withoutXmlExtension()}.db",
            Files.size(database),
            "application/vnd.sqlite3",
            Files.newInputStream(database)
        )
    }

    /**
     * Any existing target is deleted first so the schema is created in a fresh file. All
     * statements run on one connection with autoCommit off and are committed once at the end. The
     * steps are: the data table, its indexes, the table_fields metadata, then the records.
     */
    private fun buildDatabase(source: Path, target: Path) {
        Files.createDirectories(target.parent)
        Files.deleteIfExists(target)
        val table = parseTableXml(source)
        DriverManager.getConnection("jdbc:sqlite:${target.toAbsolutePath()}").use { connection ->
            connection.autoCommit = false
            connection.createStatement().use { statement ->
                statement.execute("pragma encoding = \"UTF-8\"")
                statement.execute(
                    buildString {
                        append("create table ")
                        // Table names are quoted with backticks and column names with double
                        // quotes, with embedded quote characters doubled. Both forms are
                        // identifier quoting that SQLite accepts.
                        append(table.name.tableIdentifier())
                        append("(")
                        append(ID_FIELD_NAME.sqlIdentifier())
                        append(" integer primary key")
                        table.fields.forEach { field ->
                            append(", ")
                            append(field.name.sqlIdentifier())
                            append(" ")
                            append(field.type.sqliteType)
                        }
                        append(")")
                    }
                )
                // The first remaining field never gets an index, even when its type contains KEY.
                // Index names join the table and field names, for example ordersIdx_customer.
                table.fields
                    .drop(1)
                    .filter { it.hasIndex }
                    .forEach { field ->
                        statement.execute(
                            "create index ${(table.name + "Idx_" + field.name).sqlIdentifier()} " +
                                "on ${table.name.tableIdentifier()} (${field.name.sqlIdentifier()})"
                        )
                    }
                // table_fields stores one row per column: its table, name, numeric type code and
                // title.
                statement.execute(
                    """
                    create table table_fields (
                        table_name text not null,
                        field_name text not null,
                        field_type integer not null,
                        title text not null
                    )
                    """.trimIndent()
                )
            }

            connection.prepareStatement(
                "insert into table_fields values (?, ?, ?, ?)"
            ).use { statement ->
                statement.setString(1, table.name)
                // The generated _id column is recorded with the INT64 code (12) and uses its own
                // name as its title.
                statement.setString(2, ID_FIELD_NAME)
                statement.setInt(3, TableFieldType.INT64.eldbType)
                statement.setString(4, ID_FIELD_NAME)
                statement.addBatch()
                table.fields.forEach { field ->
                    statement.setString(1, table.name)
                    statement.setString(2, field.name)
                    statement.setInt(3, field.type.eldbType)
                    // The title comes from the view attribute. It is empty when that attribute is
                    // absent, since getAttribute returns an empty string.
                    statement.setString(4, field.view)
                    statement.addBatch()
                }
                statement.executeBatch()
            }

            val fieldNames = buildList {
                add(ID_FIELD_NAME)
                addAll(table.fields.map { it.name })
            }
            // For fields customer and total this yields insert into `orders` ("_id", "customer",
            // "total") values (?, ?, ?).
            val sql = buildString {
                append("insert into ")
                append(table.name.tableIdentifier())
                append(" (")
                append(fieldNames.joinToString(", ") { it.sqlIdentifier() })
                append(") values (")
                append(fieldNames.joinToString(", ") { "?" })
                append(")")
            }
            connection.prepareStatement(sql).use { statement ->
                table.records.forEachIndexed { recordIndex, record ->
                    statement.setInt(1, recordIndex + 1)
                    // Parameter 1 holds _id and JDBC indexes start at 1, so field 0 binds to
                    // parameter 2.
                    table.fields.forEachIndexed { fieldIndex, field ->
                        val value = record.values.getOrNull(fieldIndex)
                        if (value == null && field.type.nullableWhenMissing) {
                            statement.setObject(fieldIndex + 2, null)
                        } else {
                            field.type.bind(statement, fieldIndex + 2, value.orEmpty())
                        }
                    }
                    statement.addBatch()
                }
                statement.executeBatch()
            }
            connection.commit()
        }
    }

    /**
     * The first table, schema and data elements are found anywhere in the document, because
     * getElementsByTagName searches all descendants. Fields and records are read only from direct
     * field and record children. Every validation failure throws InvalidSyncRequestException.
     */
    private fun parseTableXml(source: Path): ParsedTable {
        val document = Files.newInputStream(source).use { input ->
            documentBuilderFactory.newDocumentBuilder().parse(input)
        }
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
                hasIndex = field.getAttribute("type").contains("KEY", ignoreCase = true)
            )
        }
        // A leading field named id or _id is dropped from the fields and from every record,
        // because _id is generated on insert. For example, schema id,name,total with three f
        // values gives fields name,total and the last two values.
        val includesId = schemaFields.firstOrNull()?.name in setOf("id", ID_FIELD_NAME)
        val fields = if (includesId) schemaFields.drop(1) else schemaFields
        if (fields.isEmpty()) {
            throw InvalidSyncRequestException("table XML schema must contain fields")
        }

        val records = data.childElements("record").map { record ->
            val values = record.childElements("f").map { it.textContent.orEmpty() }
            val expectedValues = fields.size + if (includesId) 1 else 0
            if (values.size != expectedValues) {
                throw InvalidSyncRequestException("table XML record field count does not match schema")
            }
            TableRecord(if (includesId) values.drop(1) else values)
        }
        return ParsedTable(tableName, fields, records)
    }

    /**
     * Equal timestamps reuse the cache. Only a source that is strictly newer, or a missing cache
     * file, triggers a rebuild.
     */
    private fun shouldRebuild(source: Path, target: Path): Boolean {
        if (!Files.isRegularFile(target)) {
            return true
        }
        return Files.getLastModifiedTime(source).toInstant() >
            Files.getLastModifiedTime(target).toInstant()
    }

    private fun resolveTableXml(name: String, syncName: String): Path {
        // The suffix check is case-sensitive here, so "a.XML" becomes "a.XML.xml".
        val sourceName = if (name.endsWith(".xml")) name else "$name.xml"
        return resolveSafe(
            directory = storageRoutingService?.outboxDirectory(syncName) ?: storageProperties.outboxDirectory,
            fileName = sourceName,
            resourceName = "table XML"
        )
    }

    /**
     * The cache path is cacheDirectory/tables/v3/<syncName>/<hash of outbox path>/<name>.db.
     * Keying on the outbox path keeps syncs that resolve to different directories apart. Changing
     * the version constant moves all lookups to a new directory.
     */
    private fun cachedDatabasePath(name: String, syncName: String): Path =
        resolveSafe(
            directory = storageProperties.cacheDirectory
                .resolve("tables")
                .resolve(TABLE_CACHE_FORMAT_VERSION)
                .resolve(syncName)
                .resolve(cacheKey(storageRoutingService?.outboxDirectory(syncName) ?: storageProperties.outboxDirectory))
                .normalize(),
            fileName = "${name.withoutXmlExtension()}.db",
            resourceName = "cached table"
        )

    // First 8 bytes of the SHA-256 of the outbox path, as hex.
    private fun cacheKey(directory: Path): String =
        MessageDigest.getInstance("SHA-256")
            .digest(directory.toAbsolutePath().normalize().toString().toByteArray(Charsets.UTF_8))
            .take(8)
            .joinToString("") { "%02x".format(it) }

    /**
     * Blank names, names with either slash, and "." or ".." are rejected. The normalized absolute
     * result must also stay under the normalized directory.
     */
    private fun resolveSafe(directory: Path, fileName: String, resourceName: String): Path {
        val safeName = required(fileName, "name")
        if (safeName.contains('/') || safeName.contains('\\') || safeName == "." || safeName == "..") {
            throw InvalidSyncRequestException("$resourceName name must not contain path separators")
        }
        val path = directory.resolve(safeName).normalize()
        if (!path.toAbsolutePath().normalize().startsWith(directory.toAbsolutePath().normalize())) {
            throw InvalidSyncRequestException("$resourceName path escapes configured data directory")
        }
        return path
    }

    /**
     * Files that fail to open or parse, including any with a DOCTYPE, are skipped silently, so one
     * bad file does not break listing.
     */
    private fun isTableXmlSource(path: Path): Boolean {
        if (!path.fileName.toString().endsWith(".xml", ignoreCase = true)) {
            return false
        }
        return runCatching {
            Files.newInputStream(path).use { input ->
                documentBuilderFactory.newDocumentBuilder().parse(input).documentElement?.tagName == "table"
            }
        }.getOrDefault(false)
    }

    /**
     * Returns the trimmed value, so " orders " becomes "orders".
     */
    private fun required(value: String, fieldName: String): String =
        value.trim().ifBlank {
            throw InvalidSyncRequestException("$fieldName must not be blank")
        }

    /**
     * Strips only a trailing .xml, in any case, so "a.XML" becomes "a" and "a.xml.bak" is
     * unchanged.
     */
    private fun String.withoutXmlExtension(): String =
        if (endsWith(".xml", ignoreCase = true)) substring(0, length - 4) else this

    private fun String.tableIdentifier(): String = "`${replace("`", "``")}`"

    private fun String.sqlIdentifier(): String = "\"${replace("\"", "\"\"")}\""

    private fun NodeList.asElements(): List<Element> =
        (0 until length).mapNotNull { item(it) as? Element }

    private fun Element.childElements(tagName: String): List<Element> =
        elementChildren().filter { it.tagName == tagName }

    /**
     * Keeps only direct children that are elements, skipping text, whitespace and comment nodes.
     */
    private fun Element.elementChildren(): List<Element> =
        childNodes.let { children ->
            (0 until children.length)
                .mapNotNull { children.item(it) }
                .filter { it.nodeType == Node.ELEMENT_NODE }
                .map { it as Element }
        }

    private data class ParsedTable(
        val name: String,
        val fields: List<TableField>,
        val records: List<TableRecord>
    )

    private data class TableField(
        val name: String,
        val type: TableFieldType,
        val view: String,
        val hasIndex: Boolean
    )

    private data class TableRecord(
        val values: List<String>
    )

    /**
     * sqliteType is the declared column type and eldbType is the code written to table_fields.
     * nullableWhenMissing makes blank values bind as SQL NULL. DATE shares the integer column type
     * but keeps its own code, 11.
     */
    private enum class TableFieldType(
        val sqliteType: String,
        val eldbType: Int,
        val nullableWhenMissing: Boolean
    ) {
        INTEGER("integer", 1, true),
        REAL("real", 2, true),
        TEXT("text", 3, false),
        BLOB("blob", 4, false),
        DATE("integer", 11, true),
        INT64("integer", 12, true);

        /**
         * Blank TEXT and BLOB values are stored as empty strings rather than NULL. All other
         * values are bound as strings, leaving the conversion to SQLite's column affinity.
         */
        fun bind(statement: PreparedStatement, index: Int, value: String) {
            if (value.isBlank() && nullableWhenMissing) {
                statement.setObject(index, null)
                return
            }
            // Integer values given as 0x-prefixed hex are stored in decimal.
            val normalized = if (this in setOf(INTEGER, INT64) && value.startsWith("0x", ignoreCase = true)) {
                // "0xff" becomes "255". Non-hex digits throw NumberFormatException, which aborts
                // the build, and openTableDatabase then deletes the cache file.
                value.substring(2).toLong(16).toString()
            } else {
                value
            }
            statement.setString(index, normalized)
        }

        companion object {
            /**
             * Checks run in order, so INT64 must come before the INT test that it would also
             * match. For example, "BIGINT" maps to INTEGER, "DATETIME" to DATE and "VARCHAR" to
             * TEXT, and a type containing both INT and DATE becomes INTEGER.
             */
            fun fromLegacyType(type: String): TableFieldType {
                val upper = type.uppercase()
                return when {
                    upper.contains("INT64") -> INT64
                    upper.contains("LONG") || upper.contains("INT") -> INTEGER
                    upper.contains("DATE") -> DATE
                    upper.contains("CHAR") || upper.contains("TEXT") -> TEXT
                    upper.contains("FLOAT") || upper.contains("REAL") -> REAL
                    upper.contains("BLOB") -> BLOB
                    else -> throw InvalidSyncRequestException("unknown table XML field type: $type")
                }
            }
        }
    }

    private companion object {
        const val DEFAULT_SYNC_NAME = "default"
        const val CUSTOM_TABLES_FILENAME = "custom_tables.xml"
        /**
         * Applied only to manifest names. Table XML names themselves are not checked against it.
         */
        val CUSTOM_TABLE_NAME_PATTERN = Regex("[A-Za-z0-9_-]+")
        const val TABLE_CACHE_FORMAT_VERSION = "v3"
        /**
         * Name of the generated row-number column that is placed first in every data table.
         */
        const val ID_FIELD_NAME = "_id"

        val logger = LoggerFactory.getLogger(TableDatabaseService::class.java)

        /**
         * One shared factory is configured once, and each parse creates its own builder from it.
         * Any DOCTYPE makes parsing fail, and external entities are not loaded.
         */
        val documentBuilderFactory = DocumentBuilderFactory.newInstance().apply {
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            isExpandEntityReferences = false
            isNamespaceAware = false
        }
    }
}
