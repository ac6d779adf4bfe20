package com.salesforce.nimbus.plugin.calendarservice

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.CalendarContract
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.TimeZone
import kotlin.math.max

/**
 * Calendar query field indexes.
 */
@Suppress("MagicNumber")
private const val calendarProjectionIdIndex: Int = 0

/**
 * Each index must match the column's position in calendarProjection. Reordering that array without
 * updating these constants makes every read pick the wrong column.
 */
@Suppress("MagicNumber")
private const val calendarProjectionDisplayNameIndex: Int = 1

@Suppress("MagicNumber")
private const val calendarProjectionAccessLevelIndex: Int = 2

@Suppress("MagicNumber")
private const val calendarProjectionColorIndex: Int = 3

@Suppress("MagicNumber")
private const val calendarProjectionVisibleIndex: Int = 4

@Suppress("MagicNumber")
private const val calendarProjectionAccountNameIndex: Int = 5

@Suppress("MagicNumber")
private const val calendarProjectionAccountTypeIndex: Int = 6

@Suppress("MagicNumber")
private const val calendarProjectionIsPrimaryIndex: Int = 7

/**
 * Event query field indexes.
 */
@Suppress("MagicNumber")
private const val eventProjectionEventIdIndex: Int = 16

/**
 * These indexes must match the column positions in both eventInstanceProjection and
 * eventProjection. Both arrays list their columns in the same order, so one set of indexes reads
 * either cursor. Position 16, the event id, holds Instances.EVENT_ID in one array and a repeated
 * Events._ID in the other.
 */
@Suppress("MagicNumber")
private const val eventProjectionCalendarIdIndex: Int = 1

@Suppress("MagicNumber")
private const val eventProjectionAllDayIndex: Int = 2

@Suppress("MagicNumber")
private const val eventProjectionStartDateIndex: Int = 3

@Suppress("MagicNumber")
private const val eventProjectionEndDateIndex: Int = 4

@Suppress("MagicNumber")
private const val eventProjectionDurationIndex: Int = 5

@Suppress("MagicNumber")
private const val eventProjectionAvailabilityIndex: Int = 6

@Suppress("MagicNumber")
private const val eventProjectionStatusIndex: Int = 7

@Suppress("MagicNumber")
private const val eventProjectionTitleIndex: Int = 8

@Suppress("MagicNumber")
private const val eventProjectionEventLocationIndex: Int = 9

@Suppress("MagicNumber")
private const val eventProjectionDescriptionIndex: Int = 10

@Suppress("MagicNumber")
private const val eventProjectionEventTimeZoneIndex: Int = 11

@Suppress("MagicNumber")
private const val eventProjectionHasAlarmIndex: Int = 12

@Suppress("MagicNumber")
private const val eventProjectionRecurrenceRuleIndex: Int = 13

@Suppress("MagicNumber")
private const val eventProjectionLastDateIndex: Int = 14

/**
 * The last index, 15, together with the event id at 16, means both event projections must hold
 * exactly seventeen columns in this order.
 */
@Suppress("MagicNumber")
private const val eventProjectionHasAttendeesIndex: Int = 15

/**
 * Reminder query field indexes.
 */
@Suppress("MagicNumber")
private const val reminderProjectionMinutesIndex: Int = 2

/**
 * Attendee query field indexes.
 */
@Suppress("MagicNumber")
private const val attendeeProjectionNameIndex: Int = 2

/**
 * Attendee indexes start at 2, as does reminder minutes, because positions 0 and 1 of those
 * projections hold _ID and EVENT_ID.
 */
@Suppress("MagicNumber")
private const val attendeeProjectionTypeIndex: Int = 3

@Suppress("MagicNumber")
private const val attendeeProjectionStatusIndex: Int = 4

@Suppress("MagicNumber")
private const val attendeeProjectionEmailIndex: Int = 5

/**
 * Separator between fields.
 */
public const val fieldSeparator: String = ","

/**
 * Query projection used for calendars lookup.
 */
public val calendarProjection: Array<String> = arrayOf(
    CalendarContract.Calendars._ID,
    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
    CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
    CalendarContract.Calendars.CALENDAR_COLOR,
    CalendarContract.Calendars.VISIBLE,
    CalendarContract.Calendars.ACCOUNT_NAME,
    CalendarContract.Calendars.ACCOUNT_TYPE,
    CalendarContract.Calendars.IS_PRIMARY
)

/**
 * Query projection used for event instances.
 */
public val eventInstanceProjection: Array<String> = arrayOf(
    CalendarContract.Instances._ID,
    CalendarContract.Instances.CALENDAR_ID,
    CalendarContract.Instances.ALL_DAY,
    CalendarContract.Instances.BEGIN,
    CalendarContract.Instances.END,
    CalendarContract.Instances.DURATION,
    CalendarContract.Instances.AVAILABILITY,
    CalendarContract.Instances.STATUS,
    CalendarContract.Instances.TITLE,
    CalendarContract.Instances.EVENT_LOCATION,
    CalendarContract.Instances.DESCRIPTION,
    CalendarContract.Instances.EVENT_TIMEZONE,
    CalendarContract.Instances.HAS_ALARM,
    CalendarContract.Instances.RRULE,
    CalendarContract.Instances.LAST_DATE,
    CalendarContract.Instances.HAS_ATTENDEE_DATA,
    CalendarContract.Instances.EVENT_ID
)

/**
 * Query projection used for events.
 */
public val eventProjection: Array<String> = arrayOf(
    CalendarContract.Events._ID,
    CalendarContract.Events.CALENDAR_ID,
    CalendarContract.Events.ALL_DAY,
    CalendarContract.Events.DTSTART,
    CalendarContract.Events.DTEND,
    CalendarContract.Events.DURATION,
    CalendarContract.Events.AVAILABILITY,
    CalendarContract.Events.STATUS,
    CalendarContract.Events.TITLE,
    CalendarContract.Events.EVENT_LOCATION,
    CalendarContract.Events.DESCRIPTION,
    CalendarContract.Events.EVENT_TIMEZONE,
    CalendarContract.Events.HAS_ALARM,
    CalendarContract.Events.RRULE,
    CalendarContract.Events.LAST_DATE,
    CalendarContract.Events.HAS_ATTENDEE_DATA,
    CalendarContract.Events._ID
)

/**
 * Query projection used for reminders.
 */
public val reminderProjection: Array<String> = arrayOf(
    CalendarContract.Reminders._ID,
    CalendarContract.Reminders.EVENT_ID,
    CalendarContract.Reminders.MINUTES
)

/**
 * Query projection used for attendees.
 */
public val attendeesProjection: Array<String> = arrayOf(
    CalendarContract.Attendees._ID,
    CalendarContract.Attendees.EVENT_ID,
    CalendarContract.Attendees.ATTENDEE_NAME,
    CalendarContract.Attendees.ATTENDEE_TYPE,
    CalendarContract.Attendees.ATTENDEE_STATUS,
    CalendarContract.Attendees.ATTENDEE_EMAIL
)

/**
 * Uri for the calendars.
 */
public var calendarsContentUri: Uri = CalendarContract.Calendars.CONTENT_URI

/**
 * Uri for event instances.
 */
public var instancesContentUri: Uri = CalendarContract.Instances.CONTENT_URI

/**
 * Uri for events.
 */
public var eventsContentUri: Uri = CalendarContract.Events.CONTENT_URI

/**
 * Uri for event exceptions.
 */
public var eventsContentExceptionUri: Uri = CalendarContract.Events.CONTENT_EXCEPTION_URI

/**
 * Uri for reminders.
 */
public var remindersContentUri: Uri = CalendarContract.Reminders.CONTENT_URI

/**
 * Uri for attendees.
 */
public var attendeesContentUri: Uri = CalendarContract.Attendees.CONTENT_URI

/**
 * <p>Calendar related utility functions.</p>
 */
class CalendarUtils {

    companion object {

        /**
         * <p>Get all calendars.</p>
         * @param context The Android app context for the Nimbus plugin that called this function.
         * @param includeVisibleOnly Whether to only include calendars that the user has indicated are
         * to be visible or showing.
         * @return All calendars matching the criteria.
         */
        fun getAllCalendars(context: Context, includeVisibleOnly: Boolean = false): Array<Calendar> {

            // The returned result.
            val calendars: ArrayList<Calendar> = arrayListOf()

            // Run query
            val cursor: Cursor? = context.contentResolver.query(calendarsContentUri, calendarProjection, null, null, null)

            // Did we get a cursor?
            while (cursor != null && cursor.moveToNext()) {

                // Get the field values
                val calId: Long = cursor.getLong(calendarProjectionIdIndex)
                // These indices follow the order of calendarProjection.
                val displayName: String = cursor.getString(calendarProjectionDisplayNameIndex)
                // Owner, contributor, editor and root access all allow modifications.
                val accessLevel: Int = cursor.getInt(calendarProjectionAccessLevelIndex)
                // This is an ARGB int. The alpha byte is dropped below, so 0xFF3366CC gives
                // "#3366cc" and 0x00AA00 gives "#00aa00".
                val calColor: Int = cursor.getInt(calendarProjectionColorIndex)
                val isVisible: Boolean = cursor.getInt(calendarProjectionVisibleIndex) == 1
                val accountName: String = cursor.getString(calendarProjectionAccountNameIndex)
                val accountType: String = cursor.getString(calendarProjectionAccountTypeIndex)
                val isPrimaryCalendar: Boolean = cursor.getInt(calendarProjectionIsPrimaryIndex) == 1

                // Can events be added, changed and removed in this calendar?
                val allowsModification = accessLevel == CalendarContract.Calendars.CAL_ACCESS_OWNER ||
                        accessLevel == CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR ||
                        accessLevel == CalendarContract.Calendars.CAL_ACCESS_EDITOR ||
                        accessLevel == CalendarContract.Calendars.CAL_ACCESS_ROOT

                // Check if we should add calendar to our collection
                if (includeVisibleOnly && !isVisible)
                    // Hidden calendars are skipped only when includeVisibleOnly is set.
                    continue

                // Convert color to hex
                val colorString = "#%06x".format(calColor and 0xFFFFFF)

                // Build the calendar and add to collection
                calendars.add(
                    Calendar(
                        id = calId.toString(),
                        title = displayName,
                        isPrimary = isPrimaryCalendar,
                        hexColor = colorString,
                        type = "$accountType-$accountName",
                        allowsContentModifications = allowsModification
                    )
                )
            }

            // Clean up cursor
            cursor?.close()

            // Return calendars
            return calendars.toTypedArray()
        }

        /**
         * <p>Get a collection of calendar events.</p>
         * <p>
         *     The Id of each event instance includes the event id, the calendar id, and the start
         *     time of this event instance. You need all 3 in a comma separated string to recreate
         *     this event and for use in the remove and update functions.
         * </p>
         * <p>
         *     The date times returned are in UTC Epoch.
         * </p>
         * @param context The Android app context for the Nimbus plugin that called this function.
         * @param startDateSecondsUTC The start date for the query (inclusive).
         * @param endDateSecondsUTC The end date for the query (inclusive).
         * @param calendars The calendars to search for events. If null or empty search on all calendars.
         * @return Collection of events that match the query parameters.
         */
        fun getCalendarEvents(
            context: Context,
            startDateSecondsUTC: Double,
            endDateSecondsUTC: Double,
            calendars: Array<String>?):
            Pair<Array<Event>?, CalendarServiceFailure?> {

            // Wrap everything in a try catch block
            return try {

                // The returned result.
                val events: ArrayList<Event> = arrayListOf()

                var cursor: Cursor? = null

                // Build where clause calendar build.
                val whereClause = StringBuilder()
                val whereArgs = arrayListOf<String>()
                if (!calendars.isNullOrEmpty()) {
                    // There is one placeholder per calendar id, joined by OR. Two ids give
                    // "((calendar_id = ?) OR (calendar_id = ?))" and one id has no outer
                    // parentheses. With no ids the clause stays empty, so every calendar is
                    // searched.
                    val whereCalendarClause = calendars.map {"(calendar_id = ?)"}
                    for (calendarId in calendars)
                        whereArgs.add(calendarId)
                    val prefix = if (whereCalendarClause.size > 1) "(" else ""
                    val postfix = if (whereCalendarClause.size > 1) ")" else ""
                    whereClause.append(whereCalendarClause.joinToString(" OR ", prefix, postfix))
                }

                // UTC seconds to UTC Milliseconds
                val startMilli: Long = startDateSecondsUTC.toLong() * 1000
                // toLong drops fractional seconds before scaling, so 1.9 becomes 1000 ms.
                val endMilli: Long = endDateSecondsUTC.toLong() * 1000

                // Build the start and end range query
                val range = instancesContentUri.buildUpon()
                // The Instances URI takes the range as two path segments, begin then end, both in
                // milliseconds.
                ContentUris.appendId(range, startMilli)
                ContentUris.appendId(range, endMilli)

                // Run Query
                cursor = context.contentResolver.query(
                    range.build(),
                    eventInstanceProjection,
                    whereClause.toString(),
                    whereArgs.toTypedArray(),
                    "${CalendarContract.Instances.BEGIN} ASC"
                )

                // Did we get a cursor?
                while (cursor != null && cursor.moveToNext()) {
                    events.add(createEventFromCursor(context, cursor))
                }

                // Clean up cursor
                cursor?.close()

                // Must sort ASC by start date manually.
                if (events.size > 1) {
                    // The provider orders rows by the stored BEGIN, but starts are shifted per
                    // event time zone when read. The list is therefore sorted again on the shifted
                    // values.
                    events.sortBy { it.startDateSecondsUTC }
                }

                // Return failure or events
                Pair(events.toTypedArray(), null)

            } catch (e: Exception) {
                // Any exception becomes an unknownReason failure carrying its message, or its
                // toString when there is no message.
                return Pair(null, CalendarServiceFailure.unknownReason(e.localizedMessage ?: e.toString()))
            }
        }

        /**
         * <p>
         *     Add a calendar event to the specified calendar on the device.
         * </p>
         * <p>
         *     If the event has no calendar id, the event is added to the primary calendar.
         * </p>
         * @param context The Android app context for the Nimbus plugin that called this function.
         * @param event The event to add to the calendar. The id Id must be null or set to an
         * empty string.
         * @return null or the event with the filled in id value.
         */
        fun addCalendarEvent(context: Context, event: Event): Pair<Event?, CalendarServiceFailure?> {

            return try {

                // Get all calendars
                val calendars = getAllCalendars(context)

                // Find the calendar to add this event into
                val desiredCalendar =
                    calendars.firstOrNull { it.id == event.calendarId || (event.calendarId.isNullOrEmpty() && it.isPrimary) }

                // notFound is returned when no calendar has the given id, or when no id is given
                // and no calendar is primary.
                if (null == desiredCalendar)
                    Pair(null, CalendarServiceFailure.notFound(context, "calendarId=${event.calendarId}"))
                else
                    doAddEvent(context, event, desiredCalendar)

            } catch (e: Exception){
                Pair(null, CalendarServiceFailure.unknownReason(e.localizedMessage ?: e.toString()))
            }
        }

        /**
         * Update an event in the specified calendar on the device.
         * @param context The Android app context for the Nimbus plugin that called this function.
         * @param updatedEvent An event with modified properties.
         * @param span If this event is a recurring event, then this span within that event series will be updated.
         * @return null or the updated event instance (which will differ from the updatedEvent
         * parameter if span includes following events, etc.)
         */
        fun updateCalendarEvent(context: Context, updatedEvent: Event, span: Span): Pair<Event?, CalendarServiceFailure?> {

            return try {

                // Break up the Id
                // NOTE: The existing event can be in one calendar while the updated event
                // can be in another.
                val idArray: List<String>? = updatedEvent.id?.split(",")
                // The id has the form "eventId,calendarId,startSeconds", e.g. "42,3,86400". A
                // missing or non-numeric part becomes null and leads to notFound.
                val existingEventId: Long? = idArray?.getOrNull(0)?.toLongOrNull()
                val existingCalendarId: String? = idArray?.getOrNull(1)
                val existingEventStart: Double? = idArray?.getOrNull(2)?.toDoubleOrNull()

                // Get all calendars
                val calendars = getAllCalendars(context)

                // Find the calendar that contains the existing event
                val existingCalendar = calendars.find{it.id == existingCalendarId}

                // Find the calendar that should have the updated event
                val updatedCalendar =
                    if (updatedEvent.calendarId == null)
                        // Only a null calendarId falls back to the first calendar marked primary.
                        // An empty string is compared as an id.
                        calendars.find{it.isPrimary}
                    else
                        calendars.find{it.id == updatedEvent.calendarId}

                // Retrieve the original event instance that Id refers to
                var existingEvent: Event? = null
                if (existingEventId != null && existingCalendar != null)
                    // The events row gives the series' first start, while instances carry their
                    // own starts.
                    existingEvent = getRootEvent(context, existingCalendar, existingEventId)

                // Get the original event start date
                val existingEventRootStart: Double? = existingEvent?.startDateSecondsUTC

                // Get the specific event that needs to be removed (what the user sees in the UI)
                var existingEventInstance: Event? = null
                if (existingEventId != null && updatedCalendar != null && existingEventStart != null)
                    // The instance is first looked up in updatedCalendar. When the event moves to
                    // another calendar it is not found there; the check below allows this, and a
                    // second lookup in existingCalendar replaces it.
                    existingEventInstance = getSpecificInstance(context, updatedCalendar, existingEventId, existingEventStart, existingEvent?.isAllDay == true)

                // Any missing id part, calendar, root event or root start ends in notFound. A
                // missing instance is only tolerated here when the two calendars differ.
                if (existingEventId == null || existingCalendarId == null || existingEventStart == null || existingCalendar == null || updatedCalendar == null || null == existingEvent || existingEventRootStart == null || (null == existingEventInstance && existingCalendar.id == updatedCalendar.id))
                    return Pair(null, CalendarServiceFailure.notFound(context, "eventId=${updatedEvent.id}"))

                // If the event moves to another calendar, look up the existing instance in the
                // calendar that contains the existing event.
                if (existingCalendar.id != updatedCalendar.id)
                    existingEventInstance = getSpecificInstance(context, existingCalendar, existingEventId, existingEventStart, existingEvent.isAllDay)

                if (null == existingEventInstance)
                    return Pair(null, CalendarServiceFailure.notFound(context, "eventId=${updatedEvent.id}"))

                // Check for basic sanity on update events
                if (!existingCalendar.allowsContentModifications || !updatedCalendar.allowsContentModifications)
                    // Both the source and the target calendar must allow modifications, even when
                    // they are the same calendar.
                    return Pair(null, CalendarServiceFailure.unknownReason(context.resources.getString(R.string.nimbus_calendar_service_calendar_is_readonly)))

                // Sanitize recurrence rules
                sanitizeRecurrenceRules(existingEvent)
                // Only the first rule is kept on each event before recurrence is checked.
                sanitizeRecurrenceRules(existingEventInstance)

                // Recurring event if there were recurrence rules set
                val isRecurringEvent = existingEvent.recurrenceRules?.firstOrNull() != null
                // The selected instance is the first one when the start in its id equals the
                // series start from the events row.
                val instanceIsFirstInstance = existingEventRootStart == existingEventStart
                // A recurring event takes the split path below unless the first instance is chosen
                // with following events. That case covers the whole series, so it is updated in
                // place like a single event.
                val thisAndFollowingEvents = span == Span.ThisAndFollowingEvents

                // Recurring event with a non-first instance or following event flag set
                // NOTE: The pattern for follow events is delete all the following events
                // then add a brand new event that contains all of those attributes.
                if (isRecurringEvent && !(instanceIsFirstInstance && thisAndFollowingEvents)) {

                    // The event exception will have the source instead of the update event
                    if (!thisAndFollowingEvents) {
                        // Delete via exception with the event instance to define the exception
                        val deleteException = doDeleteEventInstances(context, existingEventId, existingCalendar, existingEvent, existingEventInstance, span)
                        // A failed cancel returns before anything is inserted. Otherwise the
                        // update becomes a separate, non-recurring event with a new id in
                        // updatedCalendar.
                        if (null != deleteException)
                            return Pair(null, deleteException)

                        // Remove update event properties specific to recurrence
                        updatedEvent.recurrenceRules = null

                        // Add the updated event into the UpdatedCalendar
                        return doAddEvent(context, updatedEvent, updatedCalendar)

                    } else {
                        // Count before deleting. copy() leaves out the rules' otherParts, which the
                        // caller does not see, so a rule handed back unchanged counts as the same.
                        val isSameRecurrencePattern =
                            (existingEvent.recurrenceRules?.firstOrNull()?.copy()?.toRFC(existingEvent.isAllDay)
                                    == updatedEvent.recurrenceRules?.firstOrNull()?.copy()?.toRFC(updatedEvent.isAllDay)
                                    && existingEvent.recurrenceRules?.firstOrNull()?.toRFC(existingEvent.isAllDay) != null)
                        // These are read before the delete because doDeleteEventInstances replaces
                        // the first rule's end on existingEvent with an until time, after which
                        // the occurrence count is gone.
                        val existingEndCount = existingEvent.recurrenceRules?.firstOrNull()?.end?.occurrenceCount
                        val existingMode = existingEvent.recurrenceRules?.firstOrNull()?.frequency
                        val existingOriginalStart = existingEvent.startDateSecondsUTC
                        // This is the selected instance's start. A weekly series of 10 occurrences
                        // split 3 weeks in keeps 10 - 3 = 7 for the new series, and never fewer
                        // than 1. The count is only changed when the rule text is unchanged and
                        // the update still asks for a count.
                        val existingStart = existingEventInstance.startDateSecondsUTC

                        // Delete the following instances by ending the existing series before this instance.
                        val deleteException = doDeleteEventInstances(context, existingEventId, existingCalendar, existingEvent, existingEventInstance, span)
                        // If ending the old series fails, no new series is added.
                        if (null != deleteException)
                            return Pair(null, deleteException)

                        // If the recurrence pattern is unchanged and has an occurrence count,
                        // reduce the count by the intervals already passed in the existing series.
                        if (isSameRecurrencePattern && null != existingEndCount && null != existingMode && (updatedEvent.recurrenceRules?.firstOrNull()?.end?.occurrenceCount ?: 0) > 0) {

                            // Compute the number of intervals between the series start and this instance.
                            val intervalDifference: Int = computeOccurrenceCountDiff(existingMode, existingOriginalStart, existingStart)

                            // Keep at least 1 occurrence.
                            updatedEvent.recurrenceRules?.firstOrNull()?.end?.occurrenceCount =
                                max(existingEndCount - intervalDifference, 1)
                        }

                        // Add the updated event into the UpdatedCalendar
                        return doAddEvent(context, updatedEvent, updatedCalendar)
                    }
                }

                // First instance of a recurring event for update following, or non-recurring event.
                // Remove the alarms first
                removeEventAlarms(context, existingEventId)

                // Remove the attendees
                removeEventAttendees(context, existingEventId)

                // Get the content values for inserting
                val values = createContentValuesFromEvent(updatedEvent, updatedCalendar)

                // Update the event on the new calendar
                val updateUri: Uri = ContentUris.withAppendedId(eventsContentUri, existingEventId)

                // Update the event in the calendar
                context.contentResolver.update(updateUri, values, null, null)

                // Add the new alarms
                if (null != updatedEvent.alarms)
                    // Alarms and attendees were removed above and are re-added for the same event
                    // id, so the update replaces them rather than adding to them.
                    addEventAlarms(context, existingEventId, updatedEvent.alarms!!.toTypedArray())

                // Add the attendees
                if (null != updatedEvent.attendees)
                    addEventAttendees(context, existingEventId, updatedEvent.attendees!!.toTypedArray())

                // Done: return the updated event, its id naming the row, calendar and start it now has
                updatedEvent.id = "${existingEventId},${updatedCalendar.id},${updatedEvent.startDateSecondsUTC.toLong()}"
                Pair(updatedEvent, null)

            } catch (e: Exception) {
                Pair(null, CalendarServiceFailure.unknownReason(e.localizedMessage ?: e.toString()))
            }
        }

        /**
         * Remove an event from the calendar.
         * @param context The Android app context for the Nimbus plugin that called this function.
         * @param eventToDelete The event to remove from the calendar.
         * @param span If eventId is a recurring instance of an event, then This event series will be targeted by span to define which instances should be removed.
         * @return A non-null failure reason if the deletion could not be performed.
         */
        fun removeCalendarEvent(context: Context, eventToDelete: Event, span: Span): CalendarServiceFailure? {

            return try {

                // Break up the Id
                val idArray: List<String>? = eventToDelete.id?.split(",")
                // The id uses the same "eventId,calendarId,startSeconds" form as in
                // updateCalendarEvent.
                val id: Long? = idArray?.getOrNull(0)?.toLongOrNull()
                val calId: String?  = idArray?.getOrNull(1)
                val startDateSecondsUTC: Double? =  idArray?.getOrNull(2)?.toDoubleOrNull()

                // Get all calendars
                val calendars = getAllCalendars(context)

                // Get the calendar
                val calendar = calendars.find { it.id == calId }

                // Retrieve the original event instance that Id refers to
                var originalFirstInstance: Event? = null
                if (id != null && calendar != null)
                    originalFirstInstance = getRootEvent(context, calendar, id)

                // Get the original event start date
                val originalEventStartDateSeconds: Double? = originalFirstInstance?.startDateSecondsUTC

                // Get the event instance that needs to be removed
                var targetInstance: Event? = null
                if (id != null && calendar != null && startDateSecondsUTC != null)
                    targetInstance = getSpecificInstance(context, calendar, id, startDateSecondsUTC, originalFirstInstance?.isAllDay == true)

                // Check for null failures
                if (id == null || calId == null || startDateSecondsUTC == null || calendar == null || originalFirstInstance == null || originalEventStartDateSeconds == null || null == targetInstance)
                    // Nothing is deleted unless the series row and the selected instance were both
                    // found.
                    return CalendarServiceFailure.notFound(context, "eventId=${eventToDelete.id}")

                // Do the delete
                doDeleteEventInstances(context, id, calendar, originalFirstInstance, targetInstance, span);

            } catch (e: Exception) {
                CalendarServiceFailure.unknownReason(e.localizedMessage ?: e.toString())
            }
        }

        /**
         * Convert a UTC Epoch milli timestamp to a new UTC Epoch milli timestamp of that day but
         * with the time of day set to 00:00:00 (midnight) in the timezone provided.
         * @param utcMilli A milli timestamp.
         * @param timeZone The TimeZone to set time of day to 00:00:00 (midnight).
         * @return utcMilli computed as dayOfUtcMilliStartOfDayUTCInTimezone.
         */
        fun atStartOfDay(utcMilli: Long, timeZone: TimeZone): Long {
            return adjustTimeOfDay(utcMilli, 0, 0, 0,  timeZone)
        }

        /**
         * Convert a UTC Epoch milli timestamp to a new UTC Epoch milli timestamp of that day but
         * with the time of day set to 23:59:59 (1 second prior to midnight, basically end of day)
         * in the timezone provided.
         * @param utcMilli A milli timestamp.
         * @param timeZone The TimeZone to set time of day to 23:59:59 (1 second prior to midnight, basically end of day)
         * @return utcMilli computed as dayOfUtcMilliStartOfDayUTCInTimezone.endOfDay().toEpochMilliSecond
         */
        fun atEndOfDay(utcMilli: Long, timeZone: TimeZone): Long {
            return adjustTimeOfDay(utcMilli, 23, 59, 59, timeZone)
        }

        /**
         * Convenience wrapper method to create an event from an event Id.
         * @param context The Android app context for the Nimbus plugin that called this function.
         * @param calendar The calendar that contains the event.
         * @param id The id of the event to select.
         * @return Null if not found or the event.
         */
        private fun getRootEvent(context: Context, calendar: Calendar, id: Long): Event? {
            // Returns null both when no row matches and when the query throws.
            return try {
                val calArgs = ArrayList<String>()
                calArgs.add(calendar.id)
                val theEventUri =
                    ContentUris.withAppendedId(eventsContentUri, id)
                var curEvent: Cursor? =
                    context.contentResolver.query(
                        theEventUri,
                        eventProjection,
                        "(calendar_id = ?)",
                        calArgs.toTypedArray(),
                        null
                    )
                // Only the first matching row is used.
                val event = if (curEvent != null && curEvent.moveToNext())
                    createEventFromCursor(context, curEvent)
                else null
                curEvent?.close()
                event
            } catch (e: java.lang.Exception) {
                null
            }
        }

        /**
         * Convenience wrapper method to create an event from an event Id and a specific date/time.
         * @param context The Android app context for the Nimbus plugin that called this function.
         * @param calendar The calendar that contains the event.
         * @param id The id of the event to select.
         * @param startTime UTC Epoch in seconds. Seconds since January 1, 1970 without leap seconds.
         * @param isAllDay Whether the event is all-day, so that startTime is its device-local start.
         * @return Null if not found or the event.
         */
        private fun getSpecificInstance(context: Context, calendar: Calendar, id: Long, startTime: Double, isAllDay: Boolean): Event? {

            // Convert to the store's milliseconds
            val time: Long = toStoreMillis(startTime, isAllDay)

            // Build the start and end range query
            val range = instancesContentUri.buildUpon()
            // Begin and end are the same moment, so only instances of this event and calendar
            // covering that exact millisecond are returned, latest first: one that ends there (an
            // all-day one before it) comes after the one that starts there. Fractional seconds
            // are kept as milliseconds.
            ContentUris.appendId(range, time)
            ContentUris.appendId(range, time)

            var instancesCursor: Cursor? = context.contentResolver.query(
                range.build(),
                eventInstanceProjection,
                "(${CalendarContract.Instances.EVENT_ID}=?) AND (${CalendarContract.Instances.CALENDAR_ID}=?)",
                arrayOf(id.toString(), calendar.id),
                CalendarContract.Instances.BEGIN + " DESC"
            )
            val event = if (instancesCursor != null && instancesCursor.moveToNext())
                createEventFromCursor(context, instancesCursor)
            else null
            instancesCursor?.close()
            return event
        }

        /**
         * Add the event to calendar.
         */
        private fun doAddEvent(context: Context, event: Event, calendar: Calendar): Pair<Event?, CalendarServiceFailure?> {

            // Check for basic sanity on update events
            if (!calendar.allowsContentModifications)
                return Pair(null, CalendarServiceFailure.unknownReason(context.resources.getString(R.string.nimbus_calendar_service_calendar_is_readonly)))

            // Get the content values for inserting
            val contentValues = createContentValuesFromEvent(event, calendar)

            // Add the event into the calendar
            val uri = context.contentResolver.insert(eventsContentUri, contentValues)

            // Validate we have a result
            val eventID: String = uri?.lastPathSegment ?: throw Exception("Failed to add event")

            // Set the instance id property
            event.id = "${eventID},${calendar.id},${event.startDateSecondsUTC.toLong()}"

            // Add the alarms
            if (event.alarms != null)
                // Event times were sanitized while the values were built, so the id set above uses
                // the snapped start. Alarms and attendees need the new row id, so they are added
                // after the insert.
                addEventAlarms(context, eventID.toLong(), event.alarms!!.toTypedArray())

            // Add the attendees
            if (event.attendees != null)
                addEventAttendees(context, eventID.toLong(), event.attendees!!.toTypedArray())

            return Pair(event, null)
        }

        /**
         * Delete the instances base on the event span.
         */
        private fun doDeleteEventInstances(context: Context, id: Long, calendar: Calendar, originalFirstInstance: Event, targetInstance: Event, span: Span): CalendarServiceFailure? {
            return try {
                // Check for basic sanity on update events
                if (!calendar.allowsContentModifications)
                    // A read-only calendar is reported as a failure before any row is changed.
                    return CalendarServiceFailure.unknownReason(context.resources.getString(R.string.nimbus_calendar_service_calendar_is_readonly))

                // Sanitize recurrence rules
                sanitizeRecurrenceRules(originalFirstInstance)

                // Recurring event if there were recurrence rules set
                val isRecurringEvent = originalFirstInstance.recurrenceRules?.firstOrNull() != null
                val deleteForThisAndAllFollowingEvents = span == Span.ThisAndFollowingEvents
                val originalEventStartDateSeconds: Double = originalFirstInstance.startDateSecondsUTC
                // With following events, the rule's end becomes one second before the target's
                // start in the store. A target at 86400 ends the series at 86399, so the target and
                // every later instance drop out.
                val targetInstanceStartDateSeconds: Double = targetInstance.startDateSecondsUTC

                // Recurring event is deleting a non-first instance or doing a following events delete
                // NOTE: deleting a following events is the same as setting the end date for the
                // original first instance.
                if (isRecurringEvent && !(originalEventStartDateSeconds == targetInstanceStartDateSeconds && deleteForThisAndAllFollowingEvents)) {

                    // EVENT: this or all events in a series
                    if (deleteForThisAndAllFollowingEvents) {
                        // Update the recurrence end to be exclusive of the target instance
                        originalFirstInstance.recurrenceRules?.firstOrNull()?.end =
                            RecurrenceEnd(toStoreMillis(targetInstanceStartDateSeconds, targetInstance.isAllDay) / 1000.0 - 1)

                        // Insert the update recurrence rules event
                        val contentValues = createContentValuesFromEvent(originalFirstInstance, calendar)

                        // Update the event on the existing calendar (the following event flag was set above)
                        val updateUri: Uri = ContentUris.withAppendedId(eventsContentUri, id)

                        // Update the event in the calendar
                        context.contentResolver.update(updateUri, contentValues, null, null)

                    } else {
                        // Delete via exception with the event instance info
                        val values = ContentValues()
                        // ORIGINAL_INSTANCE_TIME (in milliseconds) plus STATUS_CANCELED, inserted
                        // under the parent id on the exceptions URI, cancels one occurrence and
                        // leaves the series unchanged.
                        values.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, toStoreMillis(targetInstanceStartDateSeconds, targetInstance.isAllDay))
                        values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED)

                        // Delete the event via exception (canceled event with parent's event id)
                        val deleteUri: Uri = ContentUris.withAppendedId(eventsContentExceptionUri, id)
                        val uri: Uri? = context.contentResolver.insert(deleteUri, values)

                        // A null URI means no exception row was written. The throw is turned into
                        // a failure by the catch below.
                        if (null == uri)
                            throw Exception("Failed to delete event")
                    }

                } else {
                    // Any of the following is true:
                    // A. Non-recurring event
                    // B. Recurring event with the first instance and following events selected

                    // Delete the event
                    context.contentResolver.delete(ContentUris.withAppendedId(eventsContentUri, id), null, null)

                    // Remove the alarms
                    removeEventAlarms(context, id)

                    // Remove the attendees
                    removeEventAttendees(context, id)
                }

                // Done without error
                null

            } catch (e: Exception) {
                CalendarServiceFailure.unknownReason(e.localizedMessage ?: e.toString())
            }
        }

        /**
         * Create an event from the current row of the cursor.
         */
        private fun createEventFromCursor(context: Context, cur: Cursor): Event {

            // Get the fields
            val calID: Long = cur.getLong(eventProjectionCalendarIdIndex)
            // Both eventProjection and eventInstanceProjection rows are read here, so both must
            // keep this column order: 1 calendar id, 2 all-day, 3 start, 4 end, 5 duration, 6
            // availability, 7 status, 8 title, 9 location, 10 notes, 11 time zone name, 12 alarm
            // flag, 13 rrule, 14 rrule until, 15 attendee flag, 16 event id.
            var field = if (cur.isNull(eventProjectionAllDayIndex)) null else cur.getInt(eventProjectionAllDayIndex)
            val isAllDay: Boolean = field == 1
            val startTimeUtc: Long = cur.getLong(eventProjectionStartDateIndex)
            val endTimeUtc: Long = cur.getLong(eventProjectionEndDateIndex)
            var eventDuration: String? = if (cur.isNull(eventProjectionDurationIndex)) null else cur.getString(eventProjectionDurationIndex)
            field = if (cur.isNull(eventProjectionAvailabilityIndex)) CalendarContract.Events.AVAILABILITY_TENTATIVE else cur.getInt(eventProjectionAvailabilityIndex)
            val avail: EventAvailability = EventAvailability.fromCalendarContractAvailability(field)
            field = if (cur.isNull(eventProjectionStatusIndex)) CalendarContract.Events.STATUS_TENTATIVE else cur.getInt(eventProjectionStatusIndex)
            val status: EventStatus = EventStatus.fromCalendarContractStatus(field)
            val title: String = (if (cur.isNull(eventProjectionTitleIndex)) null else cur.getString(eventProjectionTitleIndex)) ?: ""
            val location: String = (if (cur.isNull(eventProjectionEventLocationIndex)) null else cur.getString(eventProjectionEventLocationIndex)) ?: ""
            val notes: String = (if (cur.isNull(eventProjectionDescriptionIndex)) null else cur.getString(eventProjectionDescriptionIndex)) ?: ""
            val timeZoneName: String = cur.getString(eventProjectionEventTimeZoneIndex)
            field = if (cur.isNull(eventProjectionHasAlarmIndex)) null else cur.getInt(eventProjectionHasAlarmIndex)
            val hasAlarms: Boolean = field == 1
            field = if (cur.isNull(eventProjectionHasAttendeesIndex)) 0 else cur.getInt(eventProjectionHasAttendeesIndex)
            val hasAttendees = field == 1
            val rRuleText: String? = if (cur.isNull(eventProjectionRecurrenceRuleIndex)) null else cur.getString(eventProjectionRecurrenceRuleIndex)
            val rRuleUntil: Long? = if (cur.isNull(eventProjectionLastDateIndex)) null else cur.getLong(eventProjectionLastDateIndex)
            val eventId: Long = cur.getLong(eventProjectionEventIdIndex)

            // Subtract 1 second for all day events ending at midnight, so these are not seen
            // as +1 day in duration.
            val endTimeUtcExclusive: Long = endBeforeMidnight(endTimeUtc, isAllDay)

            val rRuleUntilExclusive = if (null != rRuleUntil) endBeforeMidnight(rRuleUntil, isAllDay) else null

            // Build the recurrence rules
            val recurrenceRules = if (null != rRuleText)
                arrayListOf(RecurrenceRule.fromRFC(rRuleText, rRuleUntilExclusive))
            else null

            // Get the alarms
            val alarms = if (hasAlarms) getEventAlarms(context, eventId) else null

            // Get the attendees
            val attendees = if (hasAttendees) getEventAttendees(context, eventId) else null

            // Is recurring event?
            val isRecurringEvent = null != recurrenceRules

            // Dates
            // Recurring rows are written with DURATION and no DTEND, so an instance ends at its
            // start plus the duration. A one-hour duration from start 0 gives 3,600,000 ms. For an
            // all-day event, a second is taken off if that lands on UTC midnight.
            val eventEndMilliUtcExclusiveForDurationCalculation: Long = if (isRecurringEvent && null != eventDuration)
                endBeforeMidnight(startTimeUtc + RFCUtils.toDurationMillis(eventDuration), isAllDay)
            else endTimeUtcExclusive

            // Normalize start/end datetimes by the offset difference between the event's
            // timezone and the default timezone.

            // 1. Get the offset difference between original timezone and the Java default one.
            val timeZone: TimeZone = TimeZone.getTimeZone(timeZoneName)
            // The shift is the event zone's offset minus the device zone's offset at the start
            // instant. An all-day event stored at UTC midnight (0 ms, offset 0) read on a device
            // at +02:00 gives -7,200,000 ms, so its start becomes 22:00 UTC, which is midnight on
            // the device.
            val originalTimeZoneMillis: Int = timeZone.getOffset(startTimeUtc)
            val defaultTimeZoneMillis: Int = TimeZone.getDefault().getOffset(startTimeUtc)
            val timeZoneOffsetDiff: Long = (originalTimeZoneMillis - defaultTimeZoneMillis).toLong()

            // 2. Apply the diff; and convert from milliseconds to seconds.
            val eventStartSecondsUtc: Double = ((startTimeUtc + timeZoneOffsetDiff) / 1000).toDouble()
            val eventEndSecondsUtcExclusiveForDurationCalculation: Double = ((eventEndMilliUtcExclusiveForDurationCalculation + timeZoneOffsetDiff) / 1000).toDouble()

            return Event(
                id = "$eventId,${calID},${eventStartSecondsUtc.toLong()}",
                isAllDay = isAllDay,
                startDateSecondsUTC = eventStartSecondsUtc,
                endDateSecondsUTC = eventEndSecondsUtcExclusiveForDurationCalculation,
                availability = avail,
                status = status,
                calendarId = calID.toString(),
                title = title,
                location = location,
                notes = notes,
                alarms = alarms,
                recurrenceRules = recurrenceRules,
                attendees = attendees
            )
        }

        /**
         * Create an Android ContentValues object from an event.
         */
        private fun createContentValuesFromEvent(event: Event, calendar: Calendar): ContentValues {

            // Fit our start and end date values to our supported values
            sanitizeEventTimes(event)
            // Both calls change the passed event itself. All-day times are snapped to whole days
            // in the default zone, and only the first recurrence rule is kept.
            sanitizeRecurrenceRules(event)

            val startMilli: Long = toStoreMillis(event.startDateSecondsUTC, event.isAllDay)
            var endMilli: Long = toStoreMillis(event.endDateSecondsUTC, event.isAllDay)

            // All-day events end 1 second before midnight; add that second back to the end date.
            if (event.isAllDay)
                // After sanitizeEventTimes an all-day end is 23:59:59. One more second makes it
                // the next midnight, which endBeforeMidnight trims again on read: 86,399,000
                // becomes 86,400,000 ms.
                endMilli += 1 * 1000

            // Set the event's calendar Id
            event.calendarId = calendar.id

            // Pick rrule out from the rule
            val rRule: RecurrenceRule? = event.recurrenceRules?.firstOrNull()

            // Return values
            val values = ContentValues()
            // The event's own calendarId has already been overwritten with this calendar's id.
            values.put(CalendarContract.Events.CALENDAR_ID, calendar.id)
            values.put(CalendarContract.Events.DTSTART, startMilli)

            // Note: For All day events, add UTC so any device on earth will get the same all day dates
            values.put(CalendarContract.Events.EVENT_TIMEZONE, if (event.isAllDay) "UTC" else TimeZone.getDefault().id)
            // Recurring events get DURATION and RRULE and no DTEND. Single events get DTEND only.
            // The columns an event does not use are cleared, so that an update which adds or
            // drops the rule replaces them.
            if (null != rRule) {
                // Recurring events - Always add duration, no end date, and with rrule
                values.put(CalendarContract.Events.DURATION, RFCUtils.fromDurationMillis(endMilli - startMilli))
                // A rule that cannot be written as text throws rather than storing a recurring
                // event without a rule.
                val rRuleText = rRule.toRFC(event.isAllDay) ?: throw Exception("Invalid event recurrence rule.")
                values.put(CalendarContract.Events.RRULE, rRuleText)
                values.putNull(CalendarContract.Events.DTEND)
            } else {
                // Single events: end date but no RRule
                values.put(CalendarContract.Events.DTEND, endMilli)
                values.putNull(CalendarContract.Events.DURATION)
                values.putNull(CalendarContract.Events.RRULE)
            }
            values.put(CalendarContract.Events.ALL_DAY, if (event.isAllDay) 1 else 0)
            values.put(CalendarContract.Events.AVAILABILITY, event.availability.toCalendarContractAvailability())
            values.put(CalendarContract.Events.STATUS, event.status.toCalendarContractStatus())
            values.put(CalendarContract.Events.TITLE, event.title)
            values.put(CalendarContract.Events.EVENT_LOCATION, event.location ?: "")
            values.put(CalendarContract.Events.DESCRIPTION, event.notes ?: "")
            return values
        }

        /**
         * Get the alarms for the event.
         */
        private fun getEventAlarms(context: Context, eventId: Long): ArrayList<Alarm>? {

            val remindersCursor = context.contentResolver.query(
                remindersContentUri,
                reminderProjection,
                "${CalendarContract.Reminders.EVENT_ID}=?",
                arrayOf(eventId.toString()),
                null
            )

            val alarms = ArrayList<Alarm>()

            while (remindersCursor != null && remindersCursor.moveToNext()) {
                // Minutes are stored as their absolute value and turned into seconds, so 15
                // becomes 900.0.
                val minutesBeforeEventStart = Math.abs(remindersCursor.getInt(reminderProjectionMinutesIndex))
                alarms.add(Alarm(minutesBeforeEventStart * 60.0))
            }

            // Clean up cursor
            remindersCursor?.close()

            // Manually sort the alarms from lowest to highest offset seconds.
            if (alarms.size > 1)
                alarms.sortBy { it.relativeOffsetSeconds }

            // An event with no reminder rows yields null, the same as an event without the alarm
            // flag.
            return if (alarms.isEmpty()) null else alarms
        }

        /**
         * Add alarms to an event.
         */
        private fun addEventAlarms(context: Context, eventId: Long, alarms: Array<Alarm>) {
            val reminders: ArrayList<ContentValues> = arrayListOf()
            for (alarm in alarms) {
                // Offsets are taken as absolute seconds and truncated to whole minutes, so -90
                // becomes 1 minute.
                val minutesBeforeEventStart: Int = (Math.abs(alarm.relativeOffsetSeconds) / 60).toInt()
                val values = ContentValues()
                values.put(CalendarContract.Reminders.EVENT_ID, eventId)
                values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_DEFAULT)
                values.put(CalendarContract.Reminders.MINUTES, minutesBeforeEventStart)
                reminders.add(values)
            }

            // Add the alarms
            val alarmCount =
                context.contentResolver.bulkInsert(remindersContentUri, reminders.toTypedArray())
            // If fewer rows than alarms are inserted, this throws, and the caller's catch turns
            // that into a failure.
            if (alarmCount != alarms.size)
                throw Exception("Failed to add event alarms")
        }

        /**
         * Remove the alarms from an event.
         */
        private fun removeEventAlarms(context: Context, eventId: Long) {
            context.contentResolver.delete(
                remindersContentUri,
                "${CalendarContract.Reminders.EVENT_ID}=?",
                arrayOf(eventId.toString())
            )
        }

        /**
         * Get the attendees for the event.
         */
        private fun getEventAttendees(context: Context, eventId: Long): ArrayList<Participant>?
        {

            val attendeesCursor = context.contentResolver.query(
                attendeesContentUri,
                attendeesProjection,
                "${CalendarContract.Attendees.EVENT_ID}=?",
                arrayOf(eventId.toString()),
                null
            )

            val attendees = ArrayList<Participant>()

            while (attendeesCursor != null && attendeesCursor.moveToNext()) {
                // Columns follow attendeesProjection: 2 name, 3 type, 4 status, 5 email. A missing
                // name becomes "", and a missing type or status becomes 0.
                val attendeeName = (if (attendeesCursor.isNull(attendeeProjectionNameIndex)) null else attendeesCursor.getString(
                    attendeeProjectionNameIndex
                )) ?: ""
                val attendeeEmail = if (attendeesCursor.isNull(attendeeProjectionEmailIndex)) null else attendeesCursor.getString(
                    attendeeProjectionEmailIndex
                )
                val attendeeRole = if (attendeesCursor.isNull(attendeeProjectionTypeIndex)) 0 else attendeesCursor.getInt(
                    attendeeProjectionTypeIndex
                )
                val attendeeStatus = if (attendeesCursor.isNull(attendeeProjectionStatusIndex)) 0 else attendeesCursor.getInt(
                    attendeeProjectionStatusIndex
                )
                attendees.add(
                    Participant(
                        name = attendeeName,
                        email = attendeeEmail,
                        role = ParticipantRole.fromCalendarContractAttendeeType(attendeeRole),
                        status = ParticipantStatus.fromCalendarContractAttendeeStatus(
                            attendeeStatus
                        )
                    )
                )
            }

            // Clean up cursor
            attendeesCursor?.close()

            // An event with no attendee rows yields null.
            return if (attendees.isEmpty()) null else attendees
        }

        /**
         * Add the attendees to the event.
         */
        private fun addEventAttendees(context: Context, eventId: Long, attendees: Array<Participant>) {
            val contentValuesArray: ArrayList<ContentValues> = arrayListOf()
            for (attendee in attendees) {
                val name = attendee.name.trim()
                val email = attendee.email?.trim()
                val contentValues = ContentValues()
                contentValues.put(CalendarContract.Attendees.EVENT_ID, eventId)
                // The name is only written when it is not blank after trimming, and the email only
                // when it is non-empty after trimming.
                if (name.isNotEmpty())
                    contentValues.put(CalendarContract.Attendees.ATTENDEE_NAME, attendee.name)
                if (!email.isNullOrEmpty())
                    contentValues.put(CalendarContract.Attendees.ATTENDEE_EMAIL, email)
                contentValues.put(
                    CalendarContract.Attendees.ATTENDEE_TYPE,
                    attendee.role.toCalendarContractAttendeeType()
                )
                contentValues.put(
                    CalendarContract.Attendees.ATTENDEE_STATUS,
                    attendee.status.toCalendarContractAttendeeStatus()
                )
                contentValuesArray.add(contentValues)
            }

            // Add the attendees
            val attendeeCount =
                context.contentResolver.bulkInsert(attendeesContentUri, contentValuesArray.toTypedArray())
            // If fewer rows than attendees are inserted, this throws.
            if (attendeeCount != attendees.size)
                throw Exception("Failed to add event attendees")
        }

        /**
         * Remove the attendees for the event.
         */
        private fun removeEventAttendees(context: Context, eventId: Long) {
            context.contentResolver.delete(
                attendeesContentUri,
                "${CalendarContract.Attendees.EVENT_ID}=?",
                arrayOf(eventId.toString())
            )
        }

        /**
         * Compute the number of whole recurrence intervals between two UTC dates.
         */
        private fun computeOccurrenceCountDiff(
                recurrenceFrequency: RecurrenceFrequency,
                startDateSecondsUTC: Double,
                endDateSecondsUTC: Double): Int {

            // Both dates are taken as UTC calendar dates, so the time of day is ignored.
            // ChronoUnit counts only whole units: weekly over 20 days gives 2.
            val startDateUTC = LocalDateTime.ofEpochSecond(startDateSecondsUTC.toLong(), 0, ZoneOffset.UTC).toLocalDate()
            val endDateUTC = LocalDateTime.ofEpochSecond(endDateSecondsUTC.toLong(), 0, ZoneOffset.UTC).toLocalDate()

            val countInInterval: Long = when (recurrenceFrequency) {
                RecurrenceFrequency.Daily -> ChronoUnit.DAYS.between(startDateUTC, endDateUTC)
                RecurrenceFrequency.Weekly -> ChronoUnit.WEEKS.between(startDateUTC, endDateUTC)
                // Any frequency other than daily, weekly or monthly is counted in years.
                RecurrenceFrequency.Monthly -> ChronoUnit.MONTHS.between(startDateUTC, endDateUTC)
                else -> ChronoUnit.YEARS.between(startDateUTC, endDateUTC) // Yearly
            }

            return countInInterval.toInt()
        }

        /**
         * Only one single rrule in the event.
         */
        private fun sanitizeRecurrenceRules(event: Event) {
            // Extra rules are dropped and only the first is kept.
            if (event.recurrenceRules != null && event.recurrenceRules!!.size > 1)
                event.recurrenceRules = arrayListOf(event.recurrenceRules!!.first())
        }

        /**
         * Sanitize the start and end dates the user passed in.
         */
        private fun sanitizeEventTimes(event: Event) {
            // Fit our start and end date values to our supported values
            // Only all-day events are changed. The start moves to 00:00:00 and the end to 23:59:59
            // of their own days in the default time zone. At +02:00, a start at 12:30 local
            // becomes 00:00 local, 22:00 UTC the day before; the store gets that local day's
            // 00:00 UTC (toStoreMillis).
            val localStartDateUtcMillis: Long = (event.startDateSecondsUTC * 1000).toLong()
            val originalEndDateUtcMilli: Long = (event.endDateSecondsUTC * 1000).toLong()

            if (event.isAllDay) {
                // Start at the beginning of the specified time in the default timezone, but storing as UTC.
                val startOfDayLocalUtcMilli: Long =
                    atStartOfDay(localStartDateUtcMillis, TimeZone.getDefault())
                event.startDateSecondsUTC = (startOfDayLocalUtcMilli / 1000L).toDouble()

                // End at the end of the specified time in the default timezone, but storing as UTC.
                val endOfDayUtcMilli: Long =
                    atEndOfDay(originalEndDateUtcMilli, TimeZone.getDefault())
                event.endDateSecondsUTC = (endOfDayUtcMilli / 1000L).toDouble()
            }
        }

        /**
         * If [isAllDay] then this value is decremented such that an all day event that currently
         * ends in [utcMilli] (which is the start of the next date) should actually end at the
         * same time on the same date (minus the time interval used by the underlying content
         * provider). Without this, an event like: June 19, 5AM - June 20, Midnight would be
         * thought of as a 2-day long event.
         *
         * @param utcMilli A time relative to Jan 1, 1970 UTC
         * @param isAllDay Is the value that [utcMilli] represents for an all-day event
         *
         * @return The value [utcMilli], possibly decremented such that it actually represents the
         * last time of the date that [utcMilli] represents.
         */
        private fun endBeforeMidnight(utcMilli: Long, isAllDay: Boolean): Long {
            // Only exact UTC midnights match, because Instant.toString prints non-zero
            // milliseconds. 86,400,500 ms ends in "T00:00:00.500Z" and is kept, while 86,400,000
            // becomes 86,399,000.
            return if (isAllDay && Instant.ofEpochMilli(utcMilli).toString().uppercase().endsWith("T00:00:00Z"))
                utcMilli - 1000
            else
                utcMilli
        }

        /**
         * The store's time in milliseconds for [utcSeconds] as this plug-in hands it out. An
         * all-day event is stored at UTC midnight and handed out at device-local midnight (see
         * createEventFromCursor), so the default zone's offset is added back: at +02:00, 22:00 UTC
         * becomes the next day's 00:00 UTC. Other times are kept as they are.
         */
        private fun toStoreMillis(utcSeconds: Double, isAllDay: Boolean): Long {
            val millis = (utcSeconds * 1000).toLong()
            return if (isAllDay) millis + TimeZone.getDefault().getOffset(millis) else millis
        }

        /**
         * Convert a UTC Epoch milli timestamp to a new UTC Epoch milli timestamp of that day but
         * with the time of day set to the given hour, minute and second.
         * @param utcMilli A milli timestamp.
         * @param hour 0 (midnight) through 23 (inclusive).
         * @param minute
         * @param second
         * @param timeZone The TimeZone to set time of day
         * @return utcMilli computed as dayOfUtcMilliStartOfDayUTCInTimezone.
         */
        private fun adjustTimeOfDay(utcMilli: Long, hour: Int, minute: Int, second: Int, timeZone: TimeZone): Long {
            // This subtracts the wall-clock time of day in timeZone and adds the target time,
            // leaving the milliseconds within the second untouched. At +02:00, 10:30 UTC (12:30
            // local) minus 12.5 hours gives 22:00 UTC the day before, which is local midnight. For
            // 23:59:59, another 86,399 seconds are added to that.
            val dateTime: ZonedDateTime = Instant.ofEpochMilli(utcMilli).atZone(ZoneId.of(timeZone.id));
            return utcMilli - (dateTime.hour * 3600 + dateTime.minute * 60 + dateTime.second) * 1000 +
                    (hour * 3600 + minute * 60 + second) * 1000
        }
    }
}
