/*
 * Translates an attendee's role to and from the attendee type codes of the platform calendar
 * store, so participants can be written into CalendarContract.Attendees and read back.
 */
package com.salesforce.nimbus.plugin.calendarservice

import android.provider.CalendarContract
import kotlinx.serialization.Serializable

@Serializable
public enum class ParticipantRole {
    Unknown,
    Required,
    Optional,
    Resource;

    public fun toCalendarContractAttendeeType(): Int = when (this) {
        // Unknown is written as TYPE_NONE. The reverse mapping has no branch for that code, so it
        // falls through else and reads back as Unknown; the round trip holds for every entry.
        Unknown -> CalendarContract.Attendees.TYPE_NONE
        Required -> CalendarContract.Attendees.TYPE_REQUIRED
        Optional -> CalendarContract.Attendees.TYPE_OPTIONAL
        Resource -> CalendarContract.Attendees.TYPE_RESOURCE
    }

    public companion object {
        /**
         * Unknown platform codes read back as Unknown rather than failing to decode.
         */
        public fun fromCalendarContractAttendeeType(type: Int): ParticipantRole = when (type) {
            CalendarContract.Attendees.TYPE_REQUIRED -> Required
            CalendarContract.Attendees.TYPE_OPTIONAL -> Optional
            CalendarContract.Attendees.TYPE_RESOURCE -> Resource
            else -> Unknown
        }
    }
}
