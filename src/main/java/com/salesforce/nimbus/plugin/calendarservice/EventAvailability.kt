/*
 * Converts event availability between this serializable enum and the CalendarContract availability
 * integers, in both directions.
 */
package com.salesforce.nimbus.plugin.calendarservice

import android.provider.CalendarContract
import kotlinx.serialization.Serializable

@Serializable
public enum class EventAvailability {
    Busy,
    Free,
    Tentative;

    /**
     * Tentative is the only value that reaches else, so it gives AVAILABILITY_TENTATIVE.
     */
    public fun toCalendarContractAvailability(): Int = when (this) {
        Busy -> CalendarContract.Events.AVAILABILITY_BUSY
        Free -> CalendarContract.Events.AVAILABILITY_FREE
        else -> CalendarContract.Events.AVAILABILITY_TENTATIVE
    }

    public companion object {
        /**
         * Any code other than busy or free, including an unknown one, reads as Tentative.
         */
        public fun fromCalendarContractAvailability(status: Int): EventAvailability = when (status) {
            CalendarContract.Events.AVAILABILITY_BUSY -> Busy
            CalendarContract.Events.AVAILABILITY_FREE -> Free
            else -> Tentative
        }
    }
}
