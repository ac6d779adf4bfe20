/*
 * Runs the started app end to end. It seeds one owned calendar, builds MainActivity, takes its
 * calendar plug-in and calls bound methods in turn, awaiting each on the main looper before the
 * next. Later calls reuse the results of earlier ones, so the order matters. The run ends by
 * setting an active site and waiting for the login server to follow it.
 */
package com.obnerex.community

import android.provider.CalendarContract.Calendars
import com.obnerex.community.CalendarTestSupport.addCalendar
import com.obnerex.community.CalendarTestSupport.await
import com.obnerex.community.CalendarTestSupport.grantCalendarPermissions
import com.obnerex.community.CalendarTestSupport.idleUntil
import com.obnerex.community.CalendarTestSupport.registerStore
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.Site
import com.salesforce.nimbus.BindablePlugin
import com.salesforce.nimbus.plugin.calendarservice.Alarm
import com.salesforce.nimbus.plugin.calendarservice.CalendarServiceFailure
import com.salesforce.nimbus.plugin.calendarservice.Event
import com.salesforce.nimbus.plugin.calendarservice.Participant
import com.salesforce.nimbus.plugin.calendarservice.RecurrenceEnd
import com.salesforce.nimbus.plugin.calendarservice.RecurrenceFrequency
import com.salesforce.nimbus.plugin.calendarservice.RecurrenceRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric and plays the web bridge's part, and no more: calls the calendar
 * plug-in's bound methods by name and prints what comes back. Not a test; see the README.
 */
@RunWith(RobolectricTestRunner::class)
class CommunityAppExample {
    /**
     * Set in run before the first call; call reads it.
     */
    private lateinit var plugin: BindablePlugin

    /** Calls a bound method by name, as the bridge does, and prints its answer. */
    private fun call(method: String, vararg args: Any?): List<Any?> {
        // single throws unless exactly one bound method has this name, so a misspelt name fails at
        // once.
        val binding = plugin.boundMethods.single { it.name == method }
        // removeEvent's callback takes only a failure, so its answer is a one-element list. Every
        // other method answers with the result, then the failure. Arrays are turned into lists so
        // the printed answer shows their elements.
        val answer = await<List<Any?>> { done ->
            if (method == "removeEvent") binding.call(*args, { f: CalendarServiceFailure? -> done(listOf(f)) })
            else binding.call(*args, { r: Any?, f: CalendarServiceFailure? -> done(listOf(r, f)) })
        }.map { if (it is Array<*>) it.toList() else it }
        println("$method -> $answer")
        return answer
    }

    @Test
    fun run() {
        registerStore()
        grantCalendarPermissions()
        // Owner access makes the calendar modifiable. Its id is reused to limit the first
        // getEvents.
        val calendarId = addCalendar("Community events", 0xFF3366CC.toInt(), Calendars.CAL_ACCESS_OWNER, primary = true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        plugin = activity.calendarPlugin
        println("plug-in ${plugin.pluginName} ${plugin.pluginVersion}: ${plugin.boundMethods.map { it.name }}")

        call("getCalendars", null)
        val start = 1767258000.0 // 2026-01-01T09:00:00Z
        // A one-hour event with a weekly rule that ends after three occurrences. The three-week
        // window below is expected to return all three, and the later calls index them.
        val meetup = Event(
            title = "Community meetup", startDateSecondsUTC = start, endDateSecondsUTC = start + 3600,
            alarms = arrayListOf(Alarm(900.0)), attendees = arrayListOf(Participant("Ann", "ann@example.com")),
            recurrenceRules = arrayListOf(RecurrenceRule(RecurrenceFrequency.Weekly, RecurrenceEnd(occurrenceCount = 3)))
        )
        call("addEvent", meetup, null)
        // The window spans 21 × 86400 = 1814400 seconds from the first start, covering occurrences
        // at 0, 7 and 14 days. Element 0 of the answer is the result, read as a list because call
        // converts arrays.
        val events = call("getEvents", start, start + 21 * 86400, arrayOf(calendarId), null)[0] as List<*>
        // Sends a copy of the second occurrence with a new title.
        call("updateEvent", (events[1] as Event).copy(title = "Meetup, moved"), null)
        // Removes the third occurrence. The next call lists events again, this time with no
        // calendar ids.
        call("removeEvent", events[2], null)
        call("getEvents", start, start + 21 * 86400, null, null)
        // The same event again, with a calendar id set by hand, to show what comes back for it.
        call("addEvent", meetup.copy(calendarId = "42"), null)
        // An event carrying only an id that was never stored, to show what the removal answers.
        call("removeEvent", Event(id = "no-such-event"), null)

        // Sets the shared active site. The loop below idles until the login server manager has
        // selected a server for it.
        AppServices.sites.active.value = Site("https://acme.example.com/community/s", hasSlashS = true)
        val loginServers = (activity.application as CommunityApplication).loginServerManager
        idleUntil { loginServers.selectedLoginServer != null }
        println("login server -> ${loginServers.selectedLoginServer}")
    }
}
