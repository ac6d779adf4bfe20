package com.salesforce.nimbus.plugin.calendarservice

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

private val rfcUntilDate: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneOffset.UTC)
private val rfcUntilDateTime: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)

/**
 * A recurrence rule as the calendar store keeps it in RRULE (RFC 5545).
 */
@Serializable
data class RecurrenceRule(
    var frequency: RecurrenceFrequency,
    var end: RecurrenceEnd? = null
) {
    /**
     * The parts of a rule read from the store that this model has no field for (INTERVAL, BYDAY,
     * ...), each led by ";", so that a rule written back keeps them.
     */
    @Transient
    var otherParts: String = ""

    /**
     * The RRULE text, ending with COUNT or UNTIL, or with neither for an endless series. UNTIL is
     * a date for all-day events and a UTC date-time otherwise. Null when the count is below one.
     */
    fun toRFC(isAllDay: Boolean): String? {
        val count = end?.occurrenceCount
        val until = end?.endDateSecondsUTC
        val limit = when {
            count != null -> if (count < 1) return null else ";COUNT=$count"
            until != null -> ";UNTIL=" + (if (isAllDay) rfcUntilDate else rfcUntilDateTime)
                .format(Instant.ofEpochSecond(until.toLong()))
            else -> ""
        }
        return "FREQ=${frequency.name.uppercase()}$otherParts$limit"
    }

    companion object {
        /**
         * Reads an RRULE text. COUNT gives the occurrence count; UNTIL gives the end, taken from
         * [untilMillis] (the store's last date) when given. A date-only UNTIL ends at the last
         * second of that day. Other parts are kept in [otherParts].
         */
        fun fromRFC(text: String, untilMillis: Long?): RecurrenceRule {
            val parts = text.removePrefix("RRULE:").split(";").filter { it.contains("=") }
                .associate { it.substringBefore("=").trim().uppercase() to it.substringAfter("=").trim() }
            val freq = parts["FREQ"] ?: throw Exception("Missing recurrence frequency: $text")
            val frequency = RecurrenceFrequency.values().firstOrNull { it.name.equals(freq, ignoreCase = true) }
                ?: throw Exception("Unsupported recurrence frequency: $freq")
            val count = parts["COUNT"]?.toInt("Invalid recurrence count")
            val end = when {
                count != null -> RecurrenceEnd(occurrenceCount = count)
                parts["UNTIL"] == null -> null
                untilMillis != null -> RecurrenceEnd(untilMillis / 1000.0)
                else -> parts.getValue("UNTIL").let { until ->
                    val endOfDay = if (until.contains('T', ignoreCase = true)) 0 else 86399
                    RecurrenceEnd((until.toLocalDateTime().toEpochSecond(ZoneOffset.UTC) + endOfDay).toDouble())
                }
            }
            return RecurrenceRule(frequency, end).apply {
                otherParts = (parts - setOf("FREQ", "COUNT", "UNTIL")).entries.joinToString("") { ";${it.key}=${it.value}" }
            }
        }
    }
}
