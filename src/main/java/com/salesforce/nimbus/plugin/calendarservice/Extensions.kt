package com.salesforce.nimbus.plugin.calendarservice

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/**
 * Converts a string to an integer.
 *
 * @param errorMessage The error message to throw in the exception if the operation fails.
 * @return The parsed integer.
 * @throws Exception Value not integer.
 */
@Throws(Exception::class)
public fun String.toInt(errorMessage: String): Int = try {
    // This resolves to the standard no-argument String.toInt, not to this overload.
    this.toInt()
} catch (ex: Exception) {
    // The original exception is dropped, so callers see only the message and the offending text.
    throw Exception("$errorMessage: $this")
}

/**
 * Converts a string to a LocalDateTime. Throws if it's not a valid ISO date.
 */
public fun String.toLocalDateTime(): LocalDateTime {
    try {
        return LocalDateTime.parse(this, DateTimeFormatter.ISO_DATE_TIME)
    } catch (e: DateTimeParseException) {
        // fall back to reading the date and time parts by hand, with optional separators
        val year = this.uppercase().substring(0,4)
        // Each optional dash shifts later fields by one. The month starts at 4 in compact form or
        // at 5 after a dash, and the day starts two after the month, or three if a dash follows
        // it. Input too short for the date part throws StringIndexOutOfBoundsException.
        val monthStart = if (this.uppercase()[4] == '-') 5 else 4
        val month = this.uppercase().substring(monthStart, monthStart + 2)
        val dayStart = if (this.uppercase()[monthStart + 2] == '-') monthStart + 2 + 1 else monthStart + 2
        val day = this.uppercase().substring(dayStart, dayStart + 2)
        var start = dayStart + 2
        // A missing time part defaults to 00. The 'T' before the hour and the ':' before minutes
        // and seconds are optional, and a trailing part shorter than two characters also becomes
        // 00.
        val hour = if (this.uppercase().length <= start) {
            "00"
        } else {
            start = if (this.uppercase()[start] == 'T') {
                start + 1
            } else {
                start
            }
            val h = if (start + 2 <= this.uppercase().length) {
                this.uppercase().substring(start, start + 2)
            } else {
                "00"
            }
            start += 2
            h
        }
        val min = if (this.uppercase().length <= start) {
            "00"
        } else {
            start = if (this.uppercase()[start] == ':') {
                start + 1
            } else {
                start
            }
            val m = if (start + 2 <= this.uppercase().length) {
                this.uppercase().substring(start, start + 2)
            } else {
                "00"
            }
            start += 2
            m
        }
        val sec = if (this.uppercase().length <= start) {
            "00"
        } else {
            start = if (this.uppercase()[start] == ':') {
                start + 1
            } else {
                start
            }
            if (start + 2 <= this.uppercase().length) {
                this.uppercase().substring(start, start + 2)
            } else {
                "00"
            }
        }
        return LocalDateTime.parse("$year-$month-${day}T$hour:$min:${sec}Z", DateTimeFormatter.ISO_DATE_TIME)
    }
}
