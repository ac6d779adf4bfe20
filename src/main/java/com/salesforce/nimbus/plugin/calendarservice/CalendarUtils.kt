package com.salesforce.nimbus.plugin.calendarservice

import android.net.Uri
import android.provider.CalendarContract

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
private const val eventProjectionRecursionRuleIndex: Int = 13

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
    CalendarContract.Instances.EVENT_STATUS,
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
public var CalendarsContentUri: Uri = CalendarContract.Calendars.CONTENT_URI

/**
 * Uri for event instances.
 */
public var InstancesContentUri: Uri = CalendarContract.Instances.CONTENT_URI

/**
 * Uri for events.
 */
public var EventsContentUri: Uri = CalendarContract.Events.CONTENT_URI

/**
 * Uri for event exceptions.
 */
public var EventsContentExceptionUri: Uri = CalendarContract.Events.CONTENT_EXCEPTION_URI

/**
 * Uri for reminders.
 */
public var RemindersContentUri: Uri = CalendarContract.Reminders.CONTENT_URI

/**
 * Uri for attendees.
 */
public var AttendeesContentUri: Uri = CalendarContract.Attendees.CONTENT_URI
