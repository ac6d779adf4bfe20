/*
 * Starts the app and checks two things through its public surface. The calendar plug-in answers
 * getCalendars from the empty store, and the login server manager picks up a site set on the
 * shared active-site flow.
 */
package com.obnerex.community

import com.obnerex.community.CalendarTestSupport.await
import com.obnerex.community.CalendarTestSupport.grantCalendarPermissions
import com.obnerex.community.CalendarTestSupport.idleUntil
import com.obnerex.community.CalendarTestSupport.registerStore
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.Site
import com.salesforce.nimbus.plugin.calendarservice.Calendar
import com.salesforce.nimbus.plugin.calendarservice.CalendarServiceFailure
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommunityAppTest {
    @Test
    fun theStartedAppAnswersThePluginAndFollowsTheActiveSite() {
        registerStore()
        grantCalendarPermissions()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val getCalendars = activity.calendarPlugin.boundMethods.single { it.name == "getCalendars" }
        // await returns the callback's calendar array and ignores the failure. A null array would
        // fail the size check below with a NullPointerException.
        val calendars = await<Array<Calendar>?> { answer ->
            getCalendars.call(null, { c: Array<Calendar>?, _: CalendarServiceFailure? -> answer(c) })
        }
        assertEquals(0, calendars!!.size)

        AppServices.sites.active.value = Site("https://acme.example.com/s", hasSlashS = true)
        val loginServers = (activity.application as CommunityApplication).loginServerManager
        // A site ending in "/s" with hasSlashS set should yield a login server at the same address
        // without that segment. If it never does, the loop times out.
        idleUntil { loginServers.selectedLoginServer?.url == "https://acme.example.com" }
    }
}
