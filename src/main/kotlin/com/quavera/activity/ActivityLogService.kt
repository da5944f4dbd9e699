/*
 * Sends activity events to an SLF4J logger and to the activity_events table, and reads them back
 * for display. Each of info, warn and error renders the message in English from the
 * "activity.<code>" bundle key and logs it. It then inserts a row holding the level, sync name,
 * rendered text, code and the arguments as a JSON string list. The readers map rows back to
 * ActivityEvent, and render rebuilds a stored event's text in another locale from its code and
 * arguments, falling back to the stored text.
 */
package com.quavera.activity

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.MessageSource
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.core.RowMapper
import org.springframework.stereotype.Service
import java.util.Locale

@Service
class ActivityLogService(
    private val jdbcTemplate: JdbcTemplate,
    private val messageSource: MessageSource
) {
    /**
     * Shared by record, which encodes the arguments, and decodeEventArgs, which decodes them.
     */
    private val objectMapper = ObjectMapper()

    fun info(logger: Logger, syncName: String?, eventCode: String, vararg args: Any) {
        val argValues = args.toList()
        // The code itself is passed as the fallback text, so a missing bundle key still gives a
        // readable message.
        val message = renderEventMessage(eventCode, argValues, Locale.ENGLISH, eventCode)
        logger.info("[{}] {}", syncName ?: "-", message)
        record("INFO", syncName, eventCode, argValues, message)
    }

    fun warn(logger: Logger, syncName: String?, eventCode: String, vararg args: Any) {
        val argValues = args.toList()
        val message = renderEventMessage(eventCode, argValues, Locale.ENGLISH, eventCode)
        logger.warn("[{}] {}", syncName ?: "-", message)
        record("WARN", syncName, eventCode, argValues, message)
    }

    /**
     * Because args is a vararg, callers must pass throwable by name; it goes only to the logger
     * and is not stored in the table.
     */
    fun error(logger: Logger, syncName: String?, eventCode: String, vararg args: Any, throwable: Throwable) {
        val argValues = args.toList()
        val message = renderEventMessage(eventCode, argValues, Locale.ENGLISH, eventCode)
        // As the last SLF4J argument after the filled placeholders, the throwable is logged with
        // its stack trace.
        logger.error("[{}] {}", syncName ?: "-", message, throwable)
        record("ERROR", syncName, eventCode, argValues, message)
    }

    fun recent(limit: Int = 200): List<ActivityEvent> {
        // Bounds the row count: 0 or a negative limit becomes 1, and a limit of 1000 becomes 500.
        val safeLimit = limit.coerceIn(1, MAX_RECENT_EVENTS)
        // Rows come newest first because ids are ordered descending.
        return jdbcTemplate.query(
            """
            select id, created_at, level, sync_name, message, event_code, event_args
            from activity_events
            order by id desc
            limit ?
            """.trimIndent(),
            RowMapper { rs, _ ->
                ActivityEvent(
                    id = rs.getLong("id"),
                    createdAt = rs.getString("created_at"),
                    level = rs.getString("level"),
                    syncName = rs.getString("sync_name"),
                    message = rs.getString("message"),
                    eventCode = rs.getString("event_code"),
                    eventArgs = decodeEventArgs(rs.getString("event_args"))
                )
            },
            safeLimit
        )
    }

    /**
     * Returns every row, oldest first, with no limit.
     */
    fun all(): List<ActivityEvent> = jdbcTemplate.query(
        """
        select id, created_at, level, sync_name, message, event_code, event_args
        from activity_events
        order by id
        """.trimIndent()
    ) { rs, _ ->
        ActivityEvent(
            id = rs.getLong("id"),
            createdAt = rs.getString("created_at"),
            level = rs.getString("level"),
            syncName = rs.getString("sync_name"),
            message = rs.getString("message"),
            eventCode = rs.getString("event_code"),
            eventArgs = decodeEventArgs(rs.getString("event_args"))
        )
    }

    /**
     * Returns the number of deleted rows.
     */
    fun clear(): Int = jdbcTemplate.update("delete from activity_events")

    fun render(event: ActivityEvent, locale: Locale): String {
        // An event without a code keeps its stored text in every locale.
        val code = event.eventCode ?: return event.message
        return renderEventMessage(code, event.eventArgs, locale, event.message)
    }

    /**
     * Arguments are stored as their toString values, so a later render gets strings rather than
     * the original numbers or objects.
     */
    private fun record(level: String, syncName: String?, eventCode: String, eventArgs: List<Any>, message: String) {
        try {
            jdbcTemplate.update(
                """
                insert into activity_events(created_at, level, sync_name, message, event_code, event_args)
                values (current_timestamp, ?, ?, ?, ?, ?)
                """.trimIndent(),
                level,
                syncName,
                message,
                eventCode,
                objectMapper.writeValueAsString(eventArgs.map { it.toString() })
            )
        } catch (ex: Exception) {
            // A failed insert is only logged, so the caller's info, warn or error call still
            // returns normally and its log line is kept.
            logger.warn("Failed to write activity event", ex)
        }
    }

    // Looks up "activity.<code>" in the message bundle, falling back to the given text.
    private fun renderEventMessage(eventCode: String, args: List<Any?>, locale: Locale, defaultMessage: String): String =
        messageSource.getMessage("activity.$eventCode", args.toTypedArray(), defaultMessage, locale) ?: defaultMessage

    /**
     * A null, blank or unparseable value gives an empty list instead of an error.
     */
    private fun decodeEventArgs(value: String?): List<String> {
        if (value.isNullOrBlank()) {
            return emptyList()
        }
        return try {
            objectMapper.readValue(value, STRING_LIST_TYPE)
        } catch (ex: Exception) {
            emptyList()
        }
    }

    private companion object {
        private val logger = LoggerFactory.getLogger(ActivityLogService::class.java)
        private const val MAX_RECENT_EVENTS = 500
        /**
         * The anonymous subclass keeps the List<String> element type available to Jackson at
         * runtime.
         */
        private val STRING_LIST_TYPE = object : TypeReference<List<String>>() {}
    }
}
