/*
 * The names of these constants become the code field of CalendarServiceFailure.
 */
package com.salesforce.nimbus.plugin.calendarservice

import kotlinx.serialization.Serializable

@Serializable
enum class CalendarServiceFailureCode {
    USER_DENIED_PERMISSION,
    NOT_FOUND,
    SERVICE_NOT_ENABLED,
    UNKNOWN_REASON
}
