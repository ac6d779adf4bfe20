/*
 * Builds the calendar plugin's failures as a serializable pair of code and message. The code is
 * the name of a CalendarServiceFailureCode constant, and the message comes from string resources,
 * from the caller, or from both.
 */
package com.salesforce.nimbus.plugin.calendarservice

import android.content.Context
import com.salesforce.nimbus.platform.NimbusPluginFailure
import com.salesforce.nimbus.platform.ServiceAccessException
import kotlinx.serialization.Serializable

@Serializable
data class CalendarServiceFailure(
    override var code: String,
    override var message: String
) : NimbusPluginFailure(code, message) {
    companion object {
        fun userDeniedPermissionToCalendar(context: Context) =
            CalendarServiceFailure(
                CalendarServiceFailureCode.USER_DENIED_PERMISSION.name,
                context.resources.getString(R.string.nimbus_calendar_service_failure_message_user_denied_permission_to_calendar)
            )

        /**
         * The message is the resource text, then " - ", then msg; a null msg is appended as the
         * literal text "null".
         */
        fun notFound(context: Context, msg: String?) =
            CalendarServiceFailure(
                CalendarServiceFailureCode.NOT_FOUND.name,
                "${context.resources.getString(R.string.nimbus_calendar_service_failure_message_not_found)} - $msg",
            )

        /**
         * With an exception, the message joins its kind and localized message with " - "; only a
         * null failure falls back to the resource text.
         */
        fun serviceNotEnabled(context: Context, failure: ServiceAccessException?) =
            CalendarServiceFailure(
                code = CalendarServiceFailureCode.SERVICE_NOT_ENABLED.name,
                message = failure
                    ?.let { "${it.kind} - ${it.localizedMessage}" }
                    ?: context.resources.getString(R.string.nimbus_calendar_service_service_not_enabled_message)
            )

        fun unknownReason(message: String) =
            CalendarServiceFailure(CalendarServiceFailureCode.UNKNOWN_REASON.name, message)
    }
}
