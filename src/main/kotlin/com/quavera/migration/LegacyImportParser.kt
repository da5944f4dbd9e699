/*
 * Turns the XOR-masked binary users.dvc into devices, and palmserv.ini text into default and
 * per-section inbox/outbox paths. Both share a windows-1251 decoder that throws
 * CharacterCodingException on undecodable bytes. Size, count and structure checks throw
 * IllegalArgumentException through require. users.dvc is a little-endian version int followed by
 * length-prefixed name and ID string pairs.
 */
package com.quavera.migration

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

internal object LegacyImportParser {
    const val MAX_BYTES = 4 * 1024 * 1024
    private val fileCharset = Charset.forName("windows-1251")
    private val key = "dskjgfhHJdfsaHJUIREkbn.mansdfpUoijkdasHJBMNhjkljasdfmnbrewtHJoiuewrkljdasfBNGHhj"
        .toByteArray(Charsets.US_ASCII)

    fun devices(data: ByteArray): List<LegacyDevice> {
        // At least 4 bytes are needed for the version header, and the cap is checked before any
        // decoding.
        require(data.size in 4..MAX_BYTES) { "Invalid users.dvc size" }
        // users.dvc is XOR-ed with the repeating key
        val decoded = data.mapIndexed { index, byte ->
            (byte.toInt() xor key[index % key.size].toInt()).toByte()
        }.toByteArray()
        val buffer = ByteBuffer.wrap(decoded).order(ByteOrder.LITTLE_ENDIAN)
        // Reading the version advances the buffer, so records start at byte 4.
        require(buffer.int == 1) { "Unsupported users.dvc version" }
        val devices = LinkedHashMap<String, LegacyDevice>()
        var records = 0
        while (buffer.hasRemaining()) {
            // Records are counted before parsing, so a 10,001st record fails even if it is valid.
            require(++records <= 10_000) { "Too many users.dvc records" }
            val name = devicesString(buffer)
            val id = devicesString(buffer)
            require(!devices.containsKey(name)) { "Duplicate users.dvc name: $name" }
            devices[name] = LegacyDevice(name, id)
        }
        // Duplicates are checked across all records, including those later dropped for a blank ID.
        return devices.values.filter { it.androidId.isNotBlank() }
    }

    fun configuration(data: ByteArray): LegacyConfiguration {
        require(data.size <= MAX_BYTES) { "palmserv.ini is too large" }
        val sections = LinkedHashMap<String, MutableMap<String, String>>()
        var current: MutableMap<String, String>? = null
        decode(data).lineSequence().forEach { raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith(';') || line.startsWith('#')) return@forEach
            if (line.startsWith('[') && line.endsWith(']')) {
                val name = line.substring(1, line.length - 1).trim()
                // Section names must be unique ignoring case, so [Inbox] followed by [INBOX]
                // fails.
                require(name.isNotEmpty() && sections.keys.none { it.equals(name, true) }) {
                    "Invalid or duplicate INI section: $name"
                }
                current = LinkedHashMap<String, String>().also { sections[name] = it }
            } else {
                val separator = line.indexOf('=')
                val section = current
                // Rejects lines with no key before '=' and entries that appear before any section
                // header.
                require(separator > 0 && section != null) { "Invalid INI entry" }
                val key = line.substring(0, separator).trim().lowercase()
                require(!section.containsKey(key)) { "Duplicate INI key: $key" }
                section[key] = line.substring(separator + 1).trim().removeSurrounding("\"")
            }
        }
        // Defaults come only from the path key of the sections named Inbox and Outbox.
        val defaults = LegacyPaths(
            inbox = sections.entries.firstOrNull { it.key.equals("Inbox", true) }?.value?.get("path")
                ?.takeIf { it.isNotBlank() },
            outbox = sections.entries.firstOrNull { it.key.equals("Outbox", true) }?.value?.get("path")
                ?.takeIf { it.isNotBlank() }
        )
        val routes = sections.mapNotNull { (name, sync) ->
            val paths = LegacyPaths(
                inbox = sync["inbox"]?.takeIf { it.isNotBlank() },
                outbox = sync["outbox"]?.takeIf { it.isNotBlank() }
            )
            // Sections with neither an inbox nor an outbox key are left out, which includes Inbox
            // and Outbox unless they also carry those keys.
            if (paths.inbox != null || paths.outbox != null) name to paths else null
        }.toMap()
        return LegacyConfiguration(defaults, routes)
    }

    private fun decode(data: ByteArray): String = fileCharset.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(data)).toString()

    private fun devicesString(buffer: ByteBuffer): String {
        require(buffer.remaining() >= 4) { "Truncated users.dvc record" }
        val length = buffer.int
        // The length is checked against the remaining bytes before allocating, which caps each
        // string at 4096 bytes.
        require(length in 0..4096 && length <= buffer.remaining()) { "Invalid users.dvc string length" }
        return ByteArray(length).also(buffer::get).let(::decode)
    }

}
