package com.salesforce.nimbus.plugin.calendarservice

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Represents a calendar event
 */
@Serializable
data class Event(
    var id: String? = "",
    var isAllDay: Boolean = false,
    var startDateSecondsUTC: Double = Instant.now().epochSecond.toDouble(),
    var endDateSecondsUTC: Double =Instant.now().epochSecond.toDouble(),
    var availability: EventAvailability = EventAvailability.Busy,
    var status: EventStatus = EventStatus.Tentative,
    var calendarId: String? = null,
    var title: String = "",
    var location: String? = null,
    var notes: String? = null,
    var alarms: ArrayList<Alarm>? = null,
    var recurrenceRules: ArrayList<RecurrenceRule>? = null,
    var attendees: ArrayList<Participant>? = null
)
