package com.quavera.sync

/**
 * Writes a v2 document as the legacy XML the inbox already holds: one document element, its
 * fields as a one-record table and each of its tables in the table form that
 * TableDatabaseService reads. The same request always gives the same text.
 */
object LegacyDocumentXmlAdapter {
    fun adapt(request: SyncDocumentV2Request, syncName: String): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        append("<document type=\"${request.documentType.xml()}\" id=\"${request.documentId.xml()}\" ")
        append("revision=\"${request.revision}\" syncName=\"${syncName.xml()}\">\n")
        appendTable(FIELDS_TABLE_NAME, listOf(request.fields))
        request.tables.forEach { appendTable(it.name, it.rows) }
        append("</document>\n")
    }

    private fun StringBuilder.appendTable(name: String, rows: List<Map<String, String>>) {
        // Field names are the rows' keys in first-seen order; a row without a key gets an empty value.
        val fieldNames = rows.flatMap { it.keys }.distinct()
        append("<table name=\"${name.xml()}\"><schema>")
        fieldNames.forEach { append("<field name=\"${it.xml()}\" type=\"TEXT\"/>") }
        append("</schema><data>")
        rows.forEach { row ->
            append("<record>")
            fieldNames.forEach { append("<f>${row[it].orEmpty().xml()}</f>") }
            append("</record>")
        }
        append("</data></table>\n")
    }

    private const val FIELDS_TABLE_NAME = "fields"
}
