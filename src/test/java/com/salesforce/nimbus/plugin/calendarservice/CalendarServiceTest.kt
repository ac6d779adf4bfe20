/*
 * Robolectric tests that drive CalendarService through its callback API against a calendar store
 * that setUp registers. setUp pins the default zone to UTC, grants calendar permissions, takes the
 * service from a fully set-up MainActivity and adds three calendars. The helpers add, events,
 * update and remove wrap each asynchronous call in await, so a test reads results in order, and
 * events turns a failure into an exception. Later steps in a test rely on earlier steps having
 * emptied the store, because ids and occurrence indexes come from whatever events returns at that
 * moment.
 */
package com.salesforce.nimbus.plugin.calendarservice

import android.content.ContentValues
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import com.obnerex.community.CalendarTestSupport.addCalendar
import com.obnerex.community.CalendarTestSupport.await
import com.obnerex.community.CalendarTestSupport.grantCalendarPermissions
import com.obnerex.community.CalendarTestSupport.registerStore
import com.obnerex.community.MainActivity
import com.salesforce.nimbus.platform.EnablementCheckResult
import com.salesforce.nimbus.platform.ServiceAccessException
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * T is the base instant in epoch seconds and is a UTC midnight, so whole-hour, day and week
 * offsets from it stay on clean boundaries while the default zone is UTC.
 */
private const val T = 1767225600.0 // 2026-01-01T00:00:00Z
private const val HOUR = 3600.0
private const val DAY = 24 * HOUR
private const val WEEK = 7 * DAY

@RunWith(RobolectricTestRunner::class)
class CalendarServiceTest {
    /**
     * These hold the store ids that addCalendar returns, as strings, which the service takes as
     * calendar ids.
     */
    private lateinit var service: CalendarService
    private lateinit var work: String
    private lateinit var personal: String
    private lateinit var holidays: String

    @Before
    fun setUp() {
        // The default zone is global to the JVM, and the all-day test changes it, so each test
        // resets it here before the service converts any times.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        registerStore()
        grantCalendarPermissions()
        // Taking the plugin from an activity built through setup() gives the service a live
        // activity, as the app would.
        service = Robolectric.buildActivity(MainActivity::class.java).setup().get().calendarPlugin as CalendarService
        // ARGB 0xFF3366CC is read back as "#3366cc": the alpha byte is dropped and the letters
        // come out in lower case.
        work = addCalendar("Work", 0xFF3366CC.toInt(), Calendars.CAL_ACCESS_OWNER, primary = true)
        // This colour has no alpha byte at all, yet it is still reported as "#00aa00", so alpha
        // has no effect on the colour text.
        personal = addCalendar("Personal", 0x00AA00, Calendars.CAL_ACCESS_OWNER, primary = false)
        holidays = addCalendar("Holidays", 0xFFCC0000.toInt(), Calendars.CAL_ACCESS_READ, primary = false)
    }

    /**
     * Each helper event lasts one hour; a count gives a weekly rule that ends after that many
     * occurrences, and null gives no rule.
     */
    private fun event(title: String, start: Double, calendarId: String?, count: Int? = null) = Event(
        title = title,
        startDateSecondsUTC = start,
        endDateSecondsUTC = start + HOUR,
        calendarId = calendarId,
        recurrenceRules = count?.let { arrayListOf(RecurrenceRule(RecurrenceFrequency.Weekly, RecurrenceEnd(occurrenceCount = it))) }
    )

    /**
     * await blocks until the callback fires and hands back the event and the failure as a pair.
     */
    private fun add(event: Event) =
        await<Pair<Event?, CalendarServiceFailure?>> { answer -> service.addEvent(event, null) { e, f -> answer(e to f) } }

    /**
     * The window runs from T to T plus whole weeks; if the events array is null, the failure's
     * message is raised as an error instead.
     */
    private fun events(weeks: Int = 1, calendars: Array<String>? = null): List<Event> =
        await<Pair<Array<Event>?, CalendarServiceFailure?>> { answer ->
            service.getEvents(T, T + weeks * WEEK, calendars, null) { e, f -> answer(e to f) }
        }.let { (events, failure) -> events?.toList() ?: error(failure!!.message) }

    private fun update(event: Event, span: Span) = await<Pair<Event?, CalendarServiceFailure?>> { answer ->
        service.updateEvent(event, CalendarServiceOptions(span = span)) { e, f -> answer(e to f) }
    }

    private fun remove(event: Event, span: Span) = await<CalendarServiceFailure?> { answer ->
        service.removeEvent(event, CalendarServiceOptions(span = span)) { answer(it) }
    }

    @Test
    fun getCalendarsListsTheDeviceCalendars() {
        val calendars = await<Array<Calendar>?> { answer -> service.getCalendars(null) { c, _ -> answer(c) } }!!
        assertEquals(listOf("Work", "Personal", "Holidays"), calendars.map { it.title })
        // The third value follows the access level (true for the two owner calendars, false for
        // read-only Holidays), and the last value is true only for the calendar added as primary.
        assertEquals(Calendar(work, "Work", true, "#3366cc", "LOCAL-Work@example.com", true), calendars[0])
        assertEquals(Calendar(personal, "Personal", true, "#00aa00", "LOCAL-Personal@example.com", false), calendars[1])
        assertEquals(Calendar(holidays, "Holidays", false, "#cc0000", "LOCAL-Holidays@example.com", false), calendars[2])
    }

    @Test
    fun getEventsReadsEventsInRangeSortedWithAlarmsAttendeesAndRules() {
        add(event("Late", T + 2 * HOUR, work))
        add(event("Weekly", T, work, count = 3))
        add(event("Meeting", T + HOUR, personal).apply {
            alarms = arrayListOf(Alarm(900.0), Alarm(300.0))
            attendees = arrayListOf(Participant("Ann", "ann@example.com", ParticipantRole.Optional, ParticipantStatus.Accepted))
        })
        add(event("Next month", T + 5 * WEEK, work))

        val all = events()
        // A weekly rule with count 3 falls at T, T+WEEK and T+2*WEEK, and the one-week window
        // keeps the first two, so the occurrence at T+WEEK is listed even though it starts on the
        // window's end. "Next month" at T+5*WEEK is left out.
        assertEquals(listOf("Weekly", "Meeting", "Late", "Weekly"), all.map { it.title })
        assertEquals(listOf(T, T + HOUR, T + 2 * HOUR, T + WEEK), all.map { it.startDateSecondsUTC })
        assertEquals(RecurrenceRule(RecurrenceFrequency.Weekly, RecurrenceEnd(occurrenceCount = 3)), all[0].recurrenceRules!!.single())
        // The alarms were added as 900 then 300 but come back in ascending order.
        assertEquals(listOf(300.0, 900.0), all[1].alarms!!.map { it.relativeOffsetSeconds })
        assertEquals(Participant("Ann", "ann@example.com", ParticipantRole.Optional, ParticipantStatus.Accepted), all[1].attendees!!.single())
        // An event that has no reminders gives null, not an empty list.
        assertNull(all[2].alarms)
        // Passing calendar ids narrows the result to those calendars.
        assertEquals(listOf("Meeting"), events(calendars = arrayOf(personal)).map { it.title })
    }

    @Test
    fun addEventGoesToTheNamedOrPrimaryCalendarAndRefusesMissingOrReadOnlyOnes() {
        val (named, _) = add(event("Named", T, personal))
        val (primary, _) = add(event("Primary", T + HOUR, null))
        // An event id is comma-separated, and its second part is the calendar id.
        assertEquals(personal, named!!.id!!.split(",")[1])
        // A null calendarId lands in the primary Work calendar, and the id ends with the start in
        // whole seconds, here T + 3600.
        assertEquals("$work,${T.toLong() + 3600}", primary!!.id!!.substringAfter(","))
        assertEquals(listOf(named.id, primary.id), events().map { it.id })

        // "404" names no calendar, so the call reports NOT_FOUND rather than falling back to the
        // primary calendar.
        assertEquals(CalendarServiceFailureCode.NOT_FOUND.name, add(event("x", T, "404")).second!!.code)
        val readOnly = add(event("x", T, holidays)).second!!
        assertEquals(CalendarServiceFailureCode.UNKNOWN_REASON.name to "The calendar is read-only.", readOnly.code to readOnly.message)
    }

    @Test
    fun updateEventChangesSingleEventsInPlaceAndSplitsSeries() {
        val single = add(event("Single", T, work)).first!!
        // Moving an event to another calendar and time changes its id, and events lists only the
        // new id, so no copy stays behind under the old one.
        val moved = update(single.copy(title = "Moved", calendarId = personal, startDateSecondsUTC = T + HOUR, endDateSecondsUTC = T + 2 * HOUR), Span.ThisEvent).first!!
        assertEquals(listOf(moved.id), events().map { it.id })
        assertNull(update(moved.copy(title = "Moved again"), Span.ThisEvent).second)
        assertEquals(listOf("Moved again" to personal), events().map { it.title to it.calendarId })
        // The id is well formed but no event 999 exists, so the call gives NOT_FOUND and no event.
        assertEquals(null to CalendarServiceFailureCode.NOT_FOUND.name, update(single.copy(id = "999,$work,0"), Span.ThisEvent).let { it.first to it.second?.code })
        // This clears the store so that the series sections below see only their own events.
        remove(events().single(), Span.ThisEvent)

        add(event("Weekly", T, work, count = 4))
        // The count of 4 gives occurrences at T through T+3*WEEK, and index 1 is the one at
        // T+WEEK.
        val second = events(weeks = 4)[1]
        // The ThisEvent change shifts only this occurrence by an hour and renames it, leaving the
        // rest of the series as it was.
        update(second.copy(title = "Alone", startDateSecondsUTC = second.startDateSecondsUTC + HOUR, endDateSecondsUTC = second.endDateSecondsUTC + HOUR), Span.ThisEvent)
        val afterThisEvent = events(weeks = 4)
        assertEquals(listOf("Weekly", "Alone", "Weekly", "Weekly"), afterThisEvent.map { it.title })
        // The detached occurrence comes back as a standalone event with no recurrence rule.
        assertNull(afterThisEvent[1].recurrenceRules)
        // These removals are not checked; they only empty the window for the next part.
        afterThisEvent.filter { it.title == "Weekly" }.forEach { remove(it, Span.ThisAndFollowingEvents) }
        remove(afterThisEvent[1], Span.ThisEvent)

        add(event("Ten", T, work, count = 10))
        val fourth = events(weeks = 10)[3]
        // Index 3 is the fourth occurrence, at T+3*WEEK, so a ThisAndFollowingEvents change splits
        // ten occurrences into 3 that keep the old title and 7 that take the new one.
        update(fourth.copy(title = "Later"), Span.ThisAndFollowingEvents)
        val split = events(weeks = 12)
        assertEquals(List(3) { "Ten" } + List(7) { "Later" }, split.map { it.title })
        // The new series counts only its own occurrences: 10 - 3 = 7.
        assertEquals(7, split.last().recurrenceRules!!.single().end!!.occurrenceCount)
        // Updating with no rule and ThisAndFollowingEvents replaces the second series with one
        // single event at its first occurrence.
        update(split[3].copy(title = "Once", recurrenceRules = null), Span.ThisAndFollowingEvents)
        assertEquals(List(3) { "Ten" } + "Once", events(weeks = 12).map { it.title })
    }

    @Test
    fun removeEventRemovesSingleEventsOccurrencesAndSeries() {
        add(event("Single", T + HOUR, work))
        remove(events().single(), Span.ThisEvent)
        assertEquals(emptyList<Event>(), events())

        add(event("Weekly", T, work, count = 5))
        // A null failure means success: skipping the occurrence at T+WEEK leaves the other four in
        // place.
        assertNull(remove(events(weeks = 5)[1], Span.ThisEvent))
        assertEquals(listOf(T, T + 2 * WEEK, T + 3 * WEEK, T + 4 * WEEK), events(weeks = 5).map { it.startDateSecondsUTC })
        // Index 2 is now T+3*WEEK, so the series is cut to end before it, keeping T and T+2*WEEK.
        remove(events(weeks = 5)[2], Span.ThisAndFollowingEvents)
        assertEquals(listOf(T, T + 2 * WEEK), events(weeks = 5).map { it.startDateSecondsUTC })
        // Index 0 is the series start, so this removes the whole series.
        remove(events(weeks = 5)[0], Span.ThisAndFollowingEvents)
        assertEquals(emptyList<Event>(), events(weeks = 5))

        // An id without the comma-separated parts gives NOT_FOUND, not a crash.
        assertEquals(CalendarServiceFailureCode.NOT_FOUND.name, remove(Event(id = "not-an-id"), Span.ThisEvent)!!.code)

        // A series that another app wrote, every other week: ending it keeps its interval.
        RuntimeEnvironment.getApplication().contentResolver.insert(Events.CONTENT_URI, ContentValues().apply {
            put(Events.CALENDAR_ID, work)
            // The store takes DTSTART in milliseconds and, for a series, a DURATION in place of
            // DTEND.
            put(Events.DTSTART, T.toLong() * 1000)
            put(Events.DURATION, "P3600S")
            put(Events.EVENT_TIMEZONE, "UTC")
            // INTERVAL=2 with COUNT=4 gives T, T+2*WEEK, T+4*WEEK and T+6*WEEK, and the eight-week
            // window covers all four.
            put(Events.RRULE, "FREQ=WEEKLY;INTERVAL=2;COUNT=4")
            put(Events.TITLE, "Fortnightly")
        })
        val fortnightly = { events(weeks = 8).filter { it.title == "Fortnightly" } }
        // Index 2 is T+4*WEEK, and what remains is T and T+2*WEEK; a weekly ending that dropped
        // the interval would have added T+WEEK.
        remove(fortnightly()[2], Span.ThisAndFollowingEvents)
        assertEquals(listOf(T, T + 2 * WEEK), fortnightly().map { it.startDateSecondsUTC })
    }

    @Test
    fun allDayEventsKeepTheirDaysEastAndWestOfUtc() {
        for (zone in listOf("Europe/Berlin", "America/New_York")) {
            TimeZone.setDefault(TimeZone.getTimeZone(zone))
            // getOffset gives milliseconds at T, so local midnight in UTC seconds is T-3600 for
            // Berlin and T+18000 for New York. The Berlin start falls an hour before the window
            // yet still overlaps it.
            val midnight = T - TimeZone.getDefault().getOffset(T.toLong() * 1000) / 1000
            add(Event(isAllDay = true, startDateSecondsUTC = midnight, endDateSecondsUTC = midnight + DAY - 1, calendarId = work,
                recurrenceRules = arrayListOf(RecurrenceRule(RecurrenceFrequency.Daily, RecurrenceEnd(occurrenceCount = 3)))))
            // The three daily all-day occurrences must each start at local midnight in the current
            // zone, not at UTC midnight.
            assertEquals(listOf(midnight, midnight + DAY, midnight + 2 * DAY), events().map { it.startDateSecondsUTC })
            assertNull(remove(events()[1], Span.ThisEvent))
            assertEquals(listOf(midnight, midnight + 2 * DAY), events().map { it.startDateSecondsUTC })
            remove(events()[1], Span.ThisAndFollowingEvents)
            assertEquals(listOf(midnight), events().map { it.startDateSecondsUTC })
            // Removing from the first occurrence deletes the series, so the next zone starts with
            // an empty window.
            remove(events()[0], Span.ThisAndFollowingEvents)
        }
    }

    @Test
    fun aServiceThatIsNotEnabledFailsOnTheCallersThreadAndTouchesNothing() {
        // The completion runs straight away, so the failure must already be set when addEvent
        // returns, without await.
        service.enablementCheck = { _, completion ->
            completion(EnablementCheckResult(false, ServiceAccessException("Disabled", "turned off by the org")))
        }
        var failure: CalendarServiceFailure? = null
        // failure is read right after the call, which shows the callback ran on this thread before
        // addEvent returned.
        service.addEvent(event("x", T, work), null) { _, f -> failure = f }
        assertEquals(CalendarServiceFailureCode.SERVICE_NOT_ENABLED.name, failure!!.code)
        assertEquals("Disabled - turned off by the org", failure!!.message)
        // Clearing the check lets events run again, and an empty list shows the refused add wrote
        // nothing.
        service.enablementCheck = null
        assertEquals(emptyList<Event>(), events())
    }

    @Test
    fun theWebBridgeCallsBoundMethodsByNameAndEveryCallIsLogged() {
        assertEquals("calendarService", service.pluginName)
        val methods = service.boundMethods.associateBy { it.name }
        assertEquals(setOf("getCalendars", "addEvent", "updateEvent", "removeEvent", "getEvents"), methods.keys)
        // Clearing the log first leaves only this call's two lines under the logger's tag.
        ShadowLog.clear()
        val calendars = await<Array<Calendar>?> { answer ->
            methods.getValue("getCalendars").call(null, { c: Array<Calendar>?, _: CalendarServiceFailure? -> answer(c) })
        }
        assertEquals(3, calendars!!.size)
        val lines = ShadowLog.getLogsForTag("NimbusAILTNLogger").map { it.msg }
        // item_count matches the three calendars that setUp added.
        assertEquals(listOf("Task started: GetCalendars", "Task ended: GetCalendars results={item_count=3} failure=null"), lines)
    }
}
