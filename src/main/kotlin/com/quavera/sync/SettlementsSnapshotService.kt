/*
 * Builds and serves a SQLite snapshot of settlement data read from XML files in a sync's outbox
 * directory. sources finds either settlements.xml or the older doc_debts.xml pair, and open hashes
 * those files to decide whether the cached database is current. On a cache miss, parseModern or
 * parseLegacy turns the XML into a Snapshot, writeDatabase writes it into a temporary file, and
 * the file is moved into place next to a sidecar .sha256 file holding the content hash. open is
 * synchronized on the service instance, so two rebuilds of the same cache never interleave here.
 */
package com.quavera.sync

import com.quavera.config.StorageProperties
import com.quavera.storage.StorageRoutingService
import org.springframework.stereotype.Service
import org.w3c.dom.Element
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.time.Instant
import java.time.LocalDate
import javax.xml.parsers.DocumentBuilderFactory

@Service
class SettlementsSnapshotService(
    private val storageProperties: StorageProperties,
    private val storageRoutingService: StorageRoutingService
) {
    /**
     * Only looks at which files exist and when they were modified, without parsing or building
     * anything. The reported XML name is settlements.xml even when the legacy files are the
     * source.
     */
    fun available(syncName: String): OutboxTableResponse? {
        val sources = sources(syncName) ?: return null
        return OutboxTableResponse("settlements.db", "settlements.xml", sources.modifiedAt)
    }

    /** Rebuilds the cached SQLite file whenever the hash of the source XML files changes. */
    @Synchronized
    fun open(syncName: String): OutboxFileContent {
        val sources = sources(syncName) ?: throw OutboxFileNotFoundException("settlements")
        // Layout is cacheDirectory/settlements-v3/<16 hex of sync name>/<16 hex of outbox
        // path>/settlements.db, so each sync and outbox pair gets its own directory.
        val cache = storageProperties.cacheDirectory.resolve("settlements-v3")
            .resolve(textKey(syncName)).resolve(pathKey(sources.outbox)).resolve("settlements.db")
        val keyFile = cache.resolveSibling("settlements.sha256")
        val key = sourceKey(sources)
        // Rebuild when the database is missing, the hash file is missing, or the stored hash
        // differs from the current content hash of the sources.
        if (!Files.isRegularFile(cache) || !Files.isRegularFile(keyFile) || Files.readString(keyFile) != key) {
            // Parsing happens before any file is created, so malformed XML throws here and leaves
            // the existing cache untouched.
            val snapshot = if (sources.modern != null) parseModern(sources.modern) else parseLegacy(sources)
            Files.createDirectories(cache.parent)
            // The temporary file sits in the target directory so that the atomic move stays on one
            // file system.
            val temporary = Files.createTempFile(cache.parent, "settlements-", ".db")
            try {
                writeDatabase(temporary, snapshot)
                Files.move(
                    temporary,
                    cache,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
                )
                // The hash is written only after the database is in place, so if the process stops
                // between the two steps, the next call sees a mismatch and rebuilds.
                Files.writeString(keyFile, key)
            } finally {
                // After a successful move the temporary path no longer exists, so this only
                // removes a partial file left by a failed write or move.
                Files.deleteIfExists(temporary)
            }
        }
        // The size is read before the stream is opened, and the caller is responsible for closing
        // the returned stream.
        return OutboxFileContent(
            "settlements.db",
            Files.size(cache),
            "application/vnd.sqlite3",
            Files.newInputStream(cache)
        )
    }

    /**
     * settlements.xml takes precedence, and the products file is only looked for when it is
     * absent. For example, if settlements.xml and doc_debts.xml both exist, only settlements.xml
     * feeds the hash, the parse and modifiedAt.
     */
    private fun sources(syncName: String): Sources? {
        val directory = storageRoutingService.outboxDirectory(syncName)
        val modern = directory.resolve("settlements.xml").takeIf { Files.isRegularFile(it) }
        val legacy = directory.resolve("doc_debts.xml").takeIf { Files.isRegularFile(it) }
        if (modern == null && legacy == null) return null
        val products = if (modern != null) {
            null
        } else {
            directory.resolve("doc_debts_products.xml").takeIf { Files.isRegularFile(it) }
        }
        // modifiedAt is the newest timestamp among the main source file and, in legacy mode, the
        // products file.
        val modifiedAt = listOfNotNull(modern ?: legacy, products)
            .maxOf { Files.getLastModifiedTime(it).toInstant() }
        return Sources(directory, modern, legacy, products, modifiedAt)
    }

    private fun parseModern(path: Path): Snapshot {
        val root = parse(path)
        // Structural rules are checked up front, so any unexpected element fails the whole
        // snapshot instead of being dropped silently by a tag-filtered children call.
        require(root.tagName == "settlements") { "settlements.xml must have a settlements root" }
        // The root date must be an ISO yyyy-MM-dd date, and LocalDate.parse throws otherwise.
        val snapshotDate = LocalDate.parse(root.required("date"))
        // associateBy keeps only the last element for each tag, so comparing its size to the child
        // count rejects repeated sections.
        val sections = root.children().associateBy { it.tagName }
        require(sections.size == root.children().size) { "Duplicate settlements section" }
        // balances is mandatory, while documents and movements are optional, and no other section
        // name is allowed.
        require(sections.keys.all { it in setOf("balances", "documents", "movements") } &&
            sections.containsKey("balances")
        ) {
            "settlements.xml requires balances and permits documents and movements"
        }
        require(sections.getValue("balances").children().all { it.tagName == "balance" }) {
            "Invalid balances entry"
        }
        sections["documents"]?.let {
            require(it.children().all { document -> document.tagName == "document" }) { "Invalid documents entry" }
        }
        sections["movements"]?.let {
            require(it.children().all { movement -> movement.tagName == "movement" }) { "Invalid movements entry" }
        }

        // A balance needs a finite amount, and overdue_amount defaults to 0.0 when absent.
        val balances = sections.getValue("balances").children("balance").map {
            Balance(
                it.required("customer_code"),
                it.number("amount") ?: error("balance amount is required"),
                it.number("overdue_amount") ?: 0.0
            )
        }
        // The zero-based index of a document in the file becomes its export_position.
        val documents = sections["documents"]?.children("document").orEmpty().mapIndexed { documentIndex, document ->
            require(document.children().all { it.tagName == "product" }) { "Invalid document entry" }
            val documentId = document.required("id")
            val products = document.children("product").mapIndexed { productIndex, product ->
                val position = productIndex + 1L
                // The length prefix keeps ids unambiguous. For example, document "a:1" with
                // position 2 gives "p:3:a:1:2", and no other document id and position pair can
                // produce the same string.
                Product(
                    "p:${documentId.length}:$documentId:$position", documentId, position,
                    product.optional("code"), product.required("name"), product.number("price"),
                    product.number("quantity"), product.number("quantity_factor"),
                    product.number("discount"), product.number("amount")
                )
            }
            // Round-tripping the date through LocalDate validates it and normalizes it to ISO
            // form. dateTime stays null because only legacy rows carry a numeric timestamp.
            SettlementDocument(
                documentId, document.required("customer_code"), document.required("number"),
                LocalDate.parse(document.required("date")).toString(), null, documentIndex.toLong(),
                document.number("outstanding_amount") ?: error("document outstanding_amount is required"),
                document.number("amount"), document.optional("note"), document.optional("trade_point"),
                document.optional("price_category"), document.optional("payment_type"),
                document.optional("delivery_date"), document.optional("delivery_type"), products
            )
        }
        // Movement ids come from the zero-based position, "m:0", "m:1" and so on. Debit and credit
        // default to 0.0 when absent.
        val movements = sections["movements"]?.children("movement")?.mapIndexed { index, movement ->
            Movement(
                "m:$index", movement.required("customer_code"),
                LocalDate.parse(movement.required("date")).toString(), null, index.toLong(), movement.required("document"),
                movement.number("debit") ?: 0.0, movement.number("credit") ?: 0.0, movement.optional("note")
            )
        }.orEmpty()

        // These checks match the primary keys in writeDatabase, so duplicates fail here with a
        // descriptive message rather than as an SQL constraint error.
        require(balances.distinctBy { it.customerCode }.size == balances.size) { "Duplicate customer balance" }
        require(documents.distinctBy { it.id }.size == documents.size) { "Duplicate settlement document ID" }
        require(documents.flatMap { document -> document.products }
            .distinctBy { product -> product.id }.size == documents.sumOf { document -> document.products.size }) {
            "Duplicate settlement product ID"
        }
        require(movements.distinctBy { it.id }.size == movements.size) { "Duplicate settlement movement ID" }
        // History counts as available whenever a movements section exists, even an empty one.
        return Snapshot("modern", snapshotDate, sections.containsKey("movements"), balances, documents, movements)
    }

    /**
     * Legacy data carries no balances, movements or snapshot date, so those fields are empty, null
     * or false.
     */
    private fun parseLegacy(sources: Sources): Snapshot {
        // sources only returns a Sources when the modern or legacy file exists, and this is called
        // when modern is null, so legacy is set.
        val documents = legacyRows(requireNotNull(sources.legacy), "doc_debts")
        // Products attach by doc_id, which must equal the one-based row number that legacyRows
        // assigns as _id. For example, products with doc_id "3" belong to the third doc_debts
        // record.
        val productsByDocument = sources.products?.let { legacyRows(it, "doc_debts_products") }
            .orEmpty().groupBy { it["doc_id"] }
        return Snapshot(
            "legacy", null, false, emptyList(), documents.mapIndexed { index, row ->
                val id = row.getValue("_id")
                // A missing or non-numeric sum aborts the rebuild. A date_time that is not a
                // number becomes null, and a product's num falls back to position 0.
                SettlementDocument(
                    id, row["customer_code"].orEmpty(), row["number"].orEmpty(), null,
                    row["date_time"]?.toLongOrNull(), index.toLong(),
                    row["sum"]?.toDoubleOrNull() ?: error("Legacy debt $id has no valid sum"),
                    row["amount"]?.toDoubleOrNull(), row["info"], row["trade_point"], row["cat_price"],
                    row["pay_type"], row["delivery"], row["delivery_type"],
                    productsByDocument[id].orEmpty().map { product ->
                        Product(product.getValue("_id"), id, product["num"]?.toLongOrNull() ?: 0L,
                            product["code"], product["name"].orEmpty(), product["price"]?.toDoubleOrNull(),
                            product["count"]?.toDoubleOrNull(), product["koef"]?.toDoubleOrNull(),
                            product["discount"]?.toDoubleOrNull(), product["sum"]?.toDoubleOrNull())
                    }
                )
            }, emptyList()
        )
    }

    /**
     * The root must be <table name="expectedName">. single() throws unless there is exactly one
     * schema and exactly one data element.
     */
    private fun legacyRows(path: Path, expectedName: String): List<Map<String, String>> {
        val root = parse(path).takeIf { it.tagName == "table" && it.getAttribute("name") == expectedName }
            ?: throw IllegalArgumentException("Invalid $expectedName XML")
        val fields = root.children("schema").single().children("field").map { it.required("name") }
        return root.children("data").single().children("record").mapIndexed { index, record ->
            val values = record.children("f").map { it.textContent.orEmpty() }
            require(values.size == fields.size) { "$expectedName record field count does not match schema" }
            // _id is added last, and Map plus a pair replaces an existing key, so it overrides any
            // schema field also named _id.
            fields.zip(values).toMap() + ("_id" to (index + 1).toString())
        }
    }

    /**
     * Uses the freshly created temporary file as the database. All tables and rows go into one
     * transaction that is committed only at the end, and any exception propagates to open, which
     * deletes the file.
     */
    private fun writeDatabase(path: Path, snapshot: Snapshot) {
        DriverManager.getConnection("jdbc:sqlite:${path.toAbsolutePath()}").use { connection ->
            connection.autoCommit = false
            connection.createStatement().use { statement ->
                statement.execute(
                    "create table settlement_metadata(source text not null, snapshot_date text, " +
                        "history_available integer not null)"
                )
                statement.execute(
                    "create table settlement_balances(customer_code text primary key, amount real not null, " +
                        "overdue_amount real not null)"
                )
                statement.execute(
                    "create table settlement_documents(id text primary key, customer_code text not null, " +
                        "number text not null, date text, date_time integer, export_position integer not null, " +
                        "outstanding_amount real not null, amount real, note text, trade_point text, " +
                        "price_category text, payment_type text, delivery_date text, delivery_type text)"
                )
                statement.execute(
                    "create table settlement_products(id text primary key, document_id text not null, " +
                        "position integer not null, code text, name text not null, price real, quantity real, " +
                        "quantity_factor real, discount real, amount real)"
                )
                statement.execute(
                    "create table settlement_movements(id text primary key, customer_code text not null, " +
                        "date text, date_time integer, export_position integer not null, " +
                        "document text not null, debit real not null, credit real not null, note text)"
                )
            }
            connection.prepareStatement("insert into settlement_metadata values (?, ?, ?)").use {
                it.bind(snapshot.source, snapshot.date?.toString(), if (snapshot.historyAvailable) 1 else 0)
                it.executeUpdate()
            }
            connection.prepareStatement("insert into settlement_balances values (?, ?, ?)").use { statement ->
                snapshot.balances.forEach {
                    statement.bind(it.customerCode, it.amount, it.overdueAmount)
                    statement.addBatch()
                }
                statement.executeBatch()
            }
            connection.prepareStatement(
                "insert into settlement_documents values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
            ).use { statement ->
                snapshot.documents.forEach {
                    statement.bind(it.id, it.customerCode, it.number, it.date, it.dateTime, it.exportPosition,
                        it.outstandingAmount, it.amount, it.note, it.tradePoint, it.priceCategory,
                        it.paymentType, it.deliveryDate, it.deliveryType)
                    statement.addBatch()
                }
                statement.executeBatch()
            }
            connection.prepareStatement(
                "insert into settlement_products values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
            ).use { statement ->
                snapshot.documents.flatMap { document -> document.products }.forEach {
                    statement.bind(it.id, it.documentId, it.position, it.code, it.name, it.price,
                        it.quantity, it.quantityFactor, it.discount, it.amount)
                    statement.addBatch()
                }
                statement.executeBatch()
            }
            connection.prepareStatement(
                "insert into settlement_movements values (?, ?, ?, ?, ?, ?, ?, ?, ?)"
            ).use { statement ->
                snapshot.movements.forEach {
                    statement.bind(it.id, it.customerCode, it.date, it.dateTime, it.exportPosition,
                        it.document, it.debit, it.credit, it.note)
                    statement.addBatch()
                }
                statement.executeBatch()
            }
            connection.commit()
        }
    }

    /**
     * The inserts name no columns, so values must be passed in table column order. JDBC parameter
     * indexes start at 1.
     */
    private fun PreparedStatement.bind(vararg values: Any?) =
        values.forEachIndexed { index, value -> setObject(index + 1, value) }

    /**
     * Returns only the root element. The stream is closed once the DOM is built.
     */
    private fun parse(path: Path): Element = Files.newInputStream(path).use {
        factory.newDocumentBuilder().parse(it).documentElement
    }

    /**
     * Only direct element children are returned, skipping text and comment nodes, optionally
     * filtered by tag.
     */
    private fun Element.children(tag: String? = null): List<Element> = childNodes.let { nodes ->
        (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }.filter { tag == null || it.tagName == tag }
    }

    /**
     * DOM getAttribute returns an empty string for an absent attribute, so missing and blank
     * values are both treated as absent.
     */
    private fun Element.required(name: String) = getAttribute(name).trim()
        .also { require(it.isNotEmpty()) { "$tagName.$name is required" } }
    private fun Element.optional(name: String) = getAttribute(name).trim().ifEmpty { null }
    private fun Element.number(name: String) = optional(name)?.toDouble()
        ?.also { require(it.isFinite()) { "$tagName.$name must be finite" } }
    private fun Element.long(name: String) = optional(name)?.toLong()

    /**
     * Normalizing the absolute path lets different spellings of the same outbox share one cache
     * directory.
     */
    private fun pathKey(path: Path) = textKey(path.toAbsolutePath().normalize().toString())
    /**
     * Keeps the first 8 bytes of the SHA-256 digest, giving a 16-character lowercase hex name.
     */
    private fun textKey(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray()).take(8).joinToString("") { "%02x".format(it) }

    /**
     * Each file's name is hashed before its content, so swapping sources with identical bytes
     * still changes the key. The files are fed in a fixed order, main file then products, and the
     * result is the full 64-character hex digest.
     */
    private fun sourceKey(sources: Sources): String {
        val digest = MessageDigest.getInstance("SHA-256")
        listOfNotNull(sources.modern ?: sources.legacy, sources.products).forEach { path ->
            digest.update(path.fileName.toString().toByteArray())
            Files.newInputStream(path).use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                }
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * legacy may be set alongside modern, but products is only filled when modern is null.
     */
    private data class Sources(
        val outbox: Path,
        val modern: Path?,
        val legacy: Path?,
        val products: Path?,
        val modifiedAt: Instant
    )

    /**
     * source is "modern" or "legacy" and is stored in settlement_metadata along with the date and
     * history flag.
     */
    private data class Snapshot(
        val source: String,
        val date: LocalDate?,
        val historyAvailable: Boolean,
        val balances: List<Balance>,
        val documents: List<SettlementDocument>,
        val movements: List<Movement>
    )

    private data class Balance(val customerCode: String, val amount: Double, val overdueAmount: Double)
    private data class Movement(
        val id: String,
        val customerCode: String,
        val date: String?,
        val dateTime: Long?,
        val exportPosition: Long,
        val document: String,
        val debit: Double,
        val credit: Double,
        val note: String?
    )

    /**
     * Modern documents fill date and leave dateTime null, and legacy documents do the opposite.
     */
    private data class SettlementDocument(
        val id: String,
        val customerCode: String,
        val number: String,
        val date: String?,
        val dateTime: Long?,
        val exportPosition: Long,
        val outstandingAmount: Double,
        val amount: Double?,
        val note: String?,
        val tradePoint: String?,
        val priceCategory: String?,
        val paymentType: String?,
        val deliveryDate: String?,
        val deliveryType: String?,
        val products: List<Product>
    )

    private data class Product(
        val id: String,
        val documentId: String,
        val position: Long,
        val code: String?,
        val name: String,
        val price: Double?,
        val quantity: Double?,
        val quantityFactor: Double?,
        val discount: Double?,
        val amount: Double?
    )

    private companion object {
        // The shared factory rejects any document with a DOCTYPE declaration and does not load
        // external entities. Each parse creates its own DocumentBuilder from it.
        val factory: DocumentBuilderFactory = DocumentBuilderFactory.newInstance().apply {
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            isExpandEntityReferences = false
        }
    }
}
