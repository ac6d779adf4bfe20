/*
 * Translates an attendee's response to and from the attendee status codes of the platform calendar
 * store, used when participants are written to or read from CalendarContract.Attendees.
 */
package com.salesforce.nimbus.plugin.calendarservice

import android.provider.CalendarContract
import kotlinx.serialization.Serializable

@Serializable
public enum class ParticipantStatus {
    Unknown,
    Pending,
    Accepted,
    Declined,
    Tentative;

    public fun toCalendarContractAttendeeStatus(): Int = when (this) {
        // Unknown goes out as ATTENDEE_STATUS_NONE. That code has no branch in the reverse
        // mapping, so it comes back through else as Unknown.
        Unknown -> CalendarContract.Attendees.ATTENDEE_STATUS_NONE
        // The model's Pending pairs with the store's INVITED code in both directions.
        Pending -> CalendarContract.Attendees.ATTENDEE_STATUS_INVITED
        Accepted -> CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED
        Declined -> CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED
        Tentative -> CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE
    }

    public companion object {
        /**
         * Unknown platform codes read back as Unknown rather than failing to decode.
         */
        public fun fromCalendarContractAttendeeStatus(status: Int): ParticipantStatus = when (status) {
            CalendarContract.Attendees.ATTENDEE_STATUS_INVITED -> Pending
            CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED -> Accepted
            CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED -> Declined
            CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE -> Tentative
            else -> Unknown
        }
    }
}
