/*
 * Helpers shared by the Robolectric tests. They register the calendar content provider, grant the
 * calendar permissions, insert calendars through the content resolver, and turn the main looper
 * until an asynchronous callback has answered. await builds on idleUntil, so both share its
 * deadline.
 */
package com.obnerex.community

import android.Manifest
import android.content.ContentValues
import android.os.Looper
import android.provider.CalendarContract
import com.android.providers.calendar.CalendarStoreProvider
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Sets up the calendar store stand-in, and waits for the plug-in's callbacks.
 */
object CalendarTestSupport {
    val calendarPermissions = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)

    fun registerStore() {
        // Registered under CalendarContract.AUTHORITY, so that queries made through the content
        // resolver reach this provider.
        Robolectric.setupContentProvider(CalendarStoreProvider::class.java, CalendarContract.AUTHORITY)
    }

    fun grantCalendarPermissions() {
        // Grants both permissions to the application, so permission checks pass without any
        // request being shown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*calendarPermissions)
    }

    /**
     * Adds a calendar; its access level is what makes it modifiable.
     */
    fun addCalendar(name: String, color: Int, accessLevel: Int, primary: Boolean): String {
        val uri = RuntimeEnvironment.getApplication().contentResolver.insert(
            CalendarContract.Calendars.CONTENT_URI,
            ContentValues().apply {
                put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name)
                put(CalendarContract.Calendars.CALENDAR_COLOR, color)
                put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, accessLevel)
                put(CalendarContract.Calendars.ACCOUNT_NAME, "$name@example.com")
                put(CalendarContract.Calendars.ACCOUNT_TYPE, "LOCAL")
                put(CalendarContract.Calendars.IS_PRIMARY, if (primary) 1 else 0)
            })
        // The returned URI ends in the new row's id, which is handed back as text. A failed insert
        // surfaces here as a NullPointerException.
        return uri!!.lastPathSegment!!
    }

    /**
     * Idles the main looper until [ready] holds.
     */
    fun idleUntil(ready: () -> Boolean) {
        // A 20-second limit. Past it, check throws IllegalStateException with "Timed out" instead
        // of looping forever.
        val deadline = System.currentTimeMillis() + 20_000
        while (!ready()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep between idles leaves time for work on other threads to post its
            // result.
            Thread.sleep(2)
        }
    }

    /**
     * Runs [start] and idles the main looper until the callback it was given has answered.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> await(start: (answer: (T) -> Unit) -> Unit): T {
        // A fresh object that no answer can be. Even a null answer ends the wait, because the
        // identity check below tells any answer apart from this sentinel.
        val none = Any()
        val result = AtomicReference<Any?>(none)
        start { result.set(it) }
        idleUntil { result.get() !== none }
        return result.get() as T
    }
}
