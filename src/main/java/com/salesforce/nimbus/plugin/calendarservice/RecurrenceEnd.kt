package com.salesforce.nimbus.plugin.calendarservice

import kotlinx.serialization.Serializable

/**
 * A series ends either at a moment (the last moment of the series, in UTC seconds) or after a
 * number of occurrences.
 */
@Serializable
data class RecurrenceEnd(
    var endDateSecondsUTC: Double? = null,
    var occurrenceCount: Int? = null
)
