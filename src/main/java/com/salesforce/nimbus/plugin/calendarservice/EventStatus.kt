/*
 * Converts event status between this serializable enum and the CalendarContract status integers,
 * in both directions.
 */
package com.salesforce.nimbus.plugin.calendarservice

import android.provider.CalendarContract
import kotlinx.serialization.Serializable

@Serializable
public enum class EventStatus {
    Confirmed,
    Tentative,
    Canceled;

    /**
     * Each value has its own code, so writing a status and reading it back returns the same value.
     */
    public fun toCalendarContractStatus(): Int = when (this) {
        Confirmed -> CalendarContract.Events.STATUS_CONFIRMED
        Tentative -> CalendarContract.Events.STATUS_TENTATIVE
        Canceled -> CalendarContract.Events.STATUS_CANCELED
    }

    public companion object {
        /**
         * STATUS_TENTATIVE and any unrecognized code both fall to else and read as Tentative.
         */
        public fun fromCalendarContractStatus(status: Int): EventStatus = when (status) {
            CalendarContract.Events.STATUS_CONFIRMED -> Confirmed
            CalendarContract.Events.STATUS_CANCELED -> Canceled
            else -> Tentative
        }
    }
}
