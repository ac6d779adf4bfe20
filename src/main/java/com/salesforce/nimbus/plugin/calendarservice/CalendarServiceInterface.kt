/*
 * Declares calendar operations that answer through callbacks instead of return values. Each
 * callback receives a nullable result paired with a nullable CalendarServiceFailure.
 */
package com.salesforce.nimbus.plugin.calendarservice

interface CalendarServiceInterface {
    fun getCalendars(
        options: CalendarServiceOptions?,
        callback: (Array<Calendar>?, CalendarServiceFailure?) -> Unit
    )

    fun getEvents(
        startDateSecondsUTC: Double,
        endDateSecondsUTC: Double,
        calendars: Array<String>?,
        options: CalendarServiceOptions?,
        callback: (Array<Event>?, CalendarServiceFailure?) -> Unit
    )

    fun addEvent(
        event: Event,
        options: CalendarServiceOptions?,
        callback: (Event?, CalendarServiceFailure?) -> Unit
    )

    fun updateEvent(
        updatedEvent: Event,
        options: CalendarServiceOptions?,
        callback: (Event?, CalendarServiceFailure?) -> Unit
    )

    /**
     * Removal has no result value to report, so its callback receives only the nullable failure.
     */
    fun removeEvent(
        event: Event,
        options: CalendarServiceOptions?,
        callback: (CalendarServiceFailure?) -> Unit
    )
}
