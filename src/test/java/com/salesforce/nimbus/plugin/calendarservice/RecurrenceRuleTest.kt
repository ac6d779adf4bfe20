/*
 * Unit tests for converting RecurrenceRule to and from RFC 5545 RRULE text and for RFCUtils
 * duration parsing and formatting, with round trips checked for count, UNTIL, all-day and error
 * cases.
 */
package com.salesforce.nimbus.plugin.calendarservice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class RecurrenceRuleTest {
    private val lastSecondOf20260131 = 1769903999.0 // 2026-01-31T23:59:59Z

    @Test
    fun anRRuleWrittenAndReadBackKeepsFrequencyAndCountOrEnd() {
        val counted = RecurrenceRule(RecurrenceFrequency.Monthly, RecurrenceEnd(occurrenceCount = 4))
        assertEquals("FREQ=MONTHLY;COUNT=4", counted.toRFC(isAllDay = false))
        assertEquals(counted, RecurrenceRule.fromRFC(counted.toRFC(false)!!, 1L))

        val timed = RecurrenceRule(RecurrenceFrequency.Daily, RecurrenceEnd(lastSecondOf20260131 - 3600))
        // A timed end is written as a UTC timestamp; the end one hour before the last second
        // becomes 225959Z.
        assertEquals("FREQ=DAILY;UNTIL=20260131T225959Z", timed.toRFC(isAllDay = false))
        assertEquals(timed, RecurrenceRule.fromRFC(timed.toRFC(false)!!, null))

        val allDay = RecurrenceRule(RecurrenceFrequency.Yearly, RecurrenceEnd(lastSecondOf20260131 - 3600))
        assertEquals("FREQ=YEARLY;UNTIL=20260131", allDay.toRFC(isAllDay = true))
        // An all-day UNTIL keeps only the date, so reading it back gives that day's last second,
        // not the hour-earlier value that was written.
        assertEquals(lastSecondOf20260131, RecurrenceRule.fromRFC(allDay.toRFC(true)!!, null).end!!.endDateSecondsUTC)

        // When a millisecond value is given, it sets the end in place of the UNTIL date:
        // 1700000000000 ms gives 1700000000 s.
        assertEquals(1700000000.0, RecurrenceRule.fromRFC("FREQ=WEEKLY;UNTIL=20260131", 1700000000000).end!!.endDateSecondsUTC)
        assertEquals(RecurrenceRule(RecurrenceFrequency.Weekly), RecurrenceRule.fromRFC("FREQ=WEEKLY", null))
        // A count of zero produces no RRULE at all.
        assertNull(RecurrenceRule(RecurrenceFrequency.Weekly, RecurrenceEnd(occurrenceCount = 0)).toRFC(false))
    }

    @Test
    fun aBadCountOrFrequencyFails() {
        assertEquals("Invalid recurrence count: ten", assertThrows(Exception::class.java) {
            RecurrenceRule.fromRFC("FREQ=DAILY;COUNT=ten", null)
        }.message)
        assertThrows(Exception::class.java) { RecurrenceRule.fromRFC("FREQ=HOURLY", null) }
    }

    @Test
    fun durationTextsAndMillisAgree() {
        // The seconds-only form "P3600S", which has no "T", is accepted as well as the standard
        // forms.
        assertEquals(3600_000L, RFCUtils.toDurationMillis("P3600S"))
        assertEquals(3600_000L, RFCUtils.toDurationMillis("PT1H"))
        assertEquals(86400_000L + 90_000L, RFCUtils.toDurationMillis("P1DT1M30S"))
        assertEquals(2 * 604800_000L, RFCUtils.toDurationMillis("P2W"))
        assertEquals(-900_000L, RFCUtils.toDurationMillis("-PT15M"))
        assertEquals("P3600S", RFCUtils.fromDurationMillis(3600_000L))
        // Whole days are written in days, while 3600 s stays in seconds rather than becoming
        // hours.
        assertEquals("P2D", RFCUtils.fromDurationMillis(2 * 86400_000L))
        assertThrows(Exception::class.java) { RFCUtils.toDurationMillis("P") }
    }
}
