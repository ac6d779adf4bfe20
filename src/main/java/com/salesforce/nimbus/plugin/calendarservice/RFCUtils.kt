package com.salesforce.nimbus.plugin.calendarservice

/**
 * RFC 5545 durations as the calendar store keeps them in DURATION, e.g. "P3600S", "PT1H", "P1D",
 * "P1W". The "T" before hours, minutes and seconds is optional, as the store writes seconds
 * without it.
 */
object RFCUtils {
    private val durationPattern =
        Regex("([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?")

    fun toDurationMillis(text: String): Long {
        val match = durationPattern.matchEntire(text.trim().uppercase())
            ?.takeIf { it.groupValues.drop(2).any(String::isNotEmpty) }
            ?: throw Exception("Invalid duration: $text")
        val (sign, weeks, days, hours, minutes, seconds) = match.destructured
        val total = listOf(weeks to 604800L, days to 86400L, hours to 3600L, minutes to 60L, seconds to 1L)
            .sumOf { (value, unit) -> (value.toLongOrNull() ?: 0L) * unit }
        return (if (sign == "-") -total else total) * 1000
    }

    /**
     * Whole days are written as days ("P1D"), anything else as seconds ("P3600S").
     */
    fun fromDurationMillis(millis: Long): String {
        val seconds = millis / 1000
        return if (seconds != 0L && seconds % 86400 == 0L) "P${seconds / 86400}D" else "P${seconds}S"
    }
}
