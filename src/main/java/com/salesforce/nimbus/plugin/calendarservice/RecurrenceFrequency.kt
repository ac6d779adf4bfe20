package com.salesforce.nimbus.plugin.calendarservice

import kotlinx.serialization.Serializable

/**
 * Entry names, upper-cased, are the RFC 5545 FREQ values.
 */
@Serializable
enum class RecurrenceFrequency {
    Daily,
    Weekly,
    Monthly,
    Yearly
}
