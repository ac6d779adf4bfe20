// Stand-in for the device's calendar store (the CalendarContract content provider, authority
// com.android.calendar), which Robolectric does not have: an in-memory SQLite database doing the
// store's work for the calls that the calendar plug-in makes. Recurrences are expanded by lib-recur.
package com.android.providers.calendar

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import java.util.TimeZone
import org.dmfs.rfc5545.DateTime
import org.dmfs.rfc5545.Duration
import org.dmfs.rfc5545.recur.RecurrenceRule
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator

private const val CALENDARS = 1
private const val EVENTS = 2
private const val EVENT_ID = 3
private const val EXCEPTION = 4
private const val INSTANCES = 5
private const val REMINDERS = 6
private const val ATTENDEES = 7

private val schema = listOf(
    "CREATE TABLE Calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, calendar_access_level INTEGER, " +
        "calendar_color INTEGER, visible INTEGER DEFAULT 1, account_name TEXT, account_type TEXT, isPrimary INTEGER DEFAULT 0)",
    "CREATE TABLE Events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, eventLocation TEXT, " +
        "description TEXT, eventStatus INTEGER, dtstart INTEGER, dtend INTEGER, duration TEXT, eventTimezone TEXT, " +
        "allDay INTEGER DEFAULT 0, availability INTEGER, hasAlarm INTEGER DEFAULT 0, rrule TEXT, lastDate INTEGER, " +
        "hasAttendeeData INTEGER DEFAULT 0, original_id INTEGER, originalInstanceTime INTEGER)",
    "CREATE TABLE Instances (_id INTEGER PRIMARY KEY, event_id INTEGER, begin INTEGER, end INTEGER)",
    "CREATE TABLE Reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)",
    "CREATE TABLE Attendees (_id INTEGER PRIMARY KEY, event_id INTEGER, attendeeName TEXT, attendeeEmail TEXT, " +
        "attendeeType INTEGER, attendeeStatus INTEGER)",
    "CREATE VIEW InstanceView AS SELECT i._id AS _id, i.event_id AS event_id, i.begin AS begin, i.end AS end, " +
        "e.calendar_id AS calendar_id, e.allDay AS allDay, e.duration AS duration, e.availability AS availability, " +
        "e.eventStatus AS eventStatus, e.title AS title, e.eventLocation AS eventLocation, " +
        "e.description AS description, e.eventTimezone AS eventTimezone, e.hasAlarm AS hasAlarm, " +
        "e.rrule AS rrule, e.lastDate AS lastDate, e.hasAttendeeData AS hasAttendeeData " +
        "FROM Instances i JOIN Events e ON i.event_id = e._id"
)

/**
 * An event row as the recurrence expansion needs it.
 */
private class EventRow(
    val id: Long,
    val start: Long,
    val end: Long,
    val duration: String?,
    val rrule: String?,
    val timeZone: String?,
    val allDay: Boolean
) {
    /** How long each occurrence lasts: DURATION for a series, DTEND - DTSTART otherwise. */
    val length: Long
        get() = duration?.let {
            // The store writes seconds as "P3600S", without the "T" that RFC 5545 asks for.
            Duration.parse(it.replace(Regex("^([+-]?P)(\\d+S)$"), "$1T$2")).toMillis()
        } ?: (end - start)

    fun occurrences(): RecurrenceRuleIterator {
        val first = if (allDay) DateTime(DateTime.UTC, start).toAllDay()
        else DateTime(TimeZone.getTimeZone(timeZone ?: "UTC"), start)
        return RecurrenceRule(rrule, RecurrenceRule.RfcMode.RFC5545_LAX).iterator(first)
    }

    /** The end of the last occurrence, or null for an endless series. */
    fun lastDate(): Long? {
        if (rrule == null) return end
        if (RecurrenceRule(rrule, RecurrenceRule.RfcMode.RFC5545_LAX).isInfinite) return null
        val occurrences = occurrences().apply { skipAllButLast() }
        return (if (occurrences.hasNext()) occurrences.nextMillis() else start) + length
    }
}

class CalendarStoreProvider : ContentProvider() {

    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS)
        addURI(CalendarContract.AUTHORITY, "events", EVENTS)
        addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID)
        addURI(CalendarContract.AUTHORITY, "exception/#", EXCEPTION)
        addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES)
        addURI(CalendarContract.AUTHORITY, "reminders", REMINDERS)
        addURI(CalendarContract.AUTHORITY, "attendees", ATTENDEES)
    }

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        schema.forEach(db::execSQL)
        return true
    }

    /**
     * Every URI gets a null type here, whereas the platform calendar provider returns MIME types
     * for its event, calendar, reminder and attendee URIs.
     */
    override fun getType(uri: Uri): String? = null

    /**
     * Only calendars, events/#, instances/when, reminders and attendees are served. A query on the
     * events table itself or on any other URI gives a null cursor here, whereas the platform
     * provider serves events and throws IllegalArgumentException for an unknown URI.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = when (matcher.match(uri)) {
        CALENDARS -> db.query("Calendars", projection, selection, selectionArgs, null, null, sortOrder)
        EVENT_ID -> db.query(
            "Events", projection, "_id=?" + (selection?.let { " AND ($it)" } ?: ""),
            arrayOf(ContentUris.parseId(uri).toString()) + (selectionArgs ?: emptyArray()), null, null, sortOrder
        )
        INSTANCES -> synchronized(this) {
            expandInstances(uri.pathSegments[2].toLong(), uri.pathSegments[3].toLong())
            // Filled now, before another query rebuilds the instances.
            db.query("InstanceView", projection, selection, selectionArgs, null, null, sortOrder).apply { count }
        }
        REMINDERS -> db.query("Reminders", projection, selection, selectionArgs, null, null, sortOrder)
        ATTENDEES -> db.query("Attendees", projection, selection, selectionArgs, null, null, sortOrder)
        else -> null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val row = ContentValues(values ?: ContentValues())
        return when (matcher.match(uri)) {
            CALENDARS -> ContentUris.withAppendedId(uri, db.insert("Calendars", null, row))
            EVENTS -> insertEvent(row)
            EXCEPTION -> insertEvent(row.apply { put(CalendarContract.Events.ORIGINAL_ID, ContentUris.parseId(uri)) })
            REMINDERS -> ContentUris.withAppendedId(uri, db.insert("Reminders", null, row)).also { refreshEventFlags() }
            ATTENDEES -> ContentUris.withAppendedId(uri, db.insert("Attendees", null, row)).also { refreshEventFlags() }
            else -> null
        }
    }

    /**
     * Only events/# can be updated here, and the selection and its arguments are ignored; the
     * platform provider also updates calendars, reminders and attendees and applies the selection.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        if (matcher.match(uri) != EVENT_ID) return 0
        val id = ContentUris.parseId(uri)
        return db.update("Events", values, "_id=?", arrayOf(id.toString())).also { updateLastDate(id) }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        when (matcher.match(uri)) {
            EVENT_ID -> ContentUris.parseId(uri).toString().let { id ->
                db.delete("Events", "_id=? OR original_id=?", arrayOf(id, id))
            }
            REMINDERS -> db.delete("Reminders", selection, selectionArgs).also { refreshEventFlags() }
            ATTENDEES -> db.delete("Attendees", selection, selectionArgs).also { refreshEventFlags() }
            else -> 0
        }

    /**
     * Rows go in unchecked here, whereas the platform provider rejects an event that has no
     * DTSTART, calendar id or time zone.
     */
    private fun insertEvent(row: ContentValues): Uri {
        val id = db.insert("Events", null, row)
        updateLastDate(id)
        return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id)
    }

    private fun updateLastDate(id: Long) {
        val lastDate = events("_id=?", id.toString()).firstOrNull()?.lastDate()
        db.update("Events", ContentValues().apply { put("lastDate", lastDate) }, "_id=?", arrayOf(id.toString()))
    }

    /**
     * HAS_ALARM and HAS_ATTENDEE_DATA follow the event's reminder and attendee rows.
     */
    private fun refreshEventFlags() {
        db.execSQL(
            "UPDATE Events SET hasAlarm = EXISTS (SELECT 1 FROM Reminders r WHERE r.event_id = Events._id), " +
                "hasAttendeeData = EXISTS (SELECT 1 FROM Attendees a WHERE a.event_id = Events._id)"
        )
    }

    private fun events(where: String, vararg args: String): List<EventRow> =
        db.rawQuery(
            "SELECT _id, dtstart, dtend, duration, rrule, eventTimezone, allDay FROM Events WHERE $where", args
        ).use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map {
                EventRow(
                    it.getLong(0), it.getLong(1), it.getLong(2), it.getString(3), it.getString(4),
                    it.getString(5), it.getInt(6) == 1
                )
            }.toList()
        }

    /**
     * Rebuilds the Instances table for [begin]..[end] (milliseconds, both inclusive): each single
     * event that overlaps the range and each occurrence of each series in it, less the cancelled
     * occurrences.
     */
    private fun expandInstances(begin: Long, end: Long) {
        db.delete("Instances", null, null)
        for (event in events("original_id IS NULL")) {
            val length = event.length
            if (event.rrule == null) {
                addInstance(event.id, event.start, event.start + length, begin, end)
                continue
            }
            val cancelled = db.rawQuery(
                "SELECT originalInstanceTime FROM Events WHERE original_id=? AND eventStatus=?",
                arrayOf(event.id.toString(), CalendarContract.Events.STATUS_CANCELED.toString())
            ).use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) else null }.toSet() }
            val occurrences = event.occurrences().apply { fastForward(begin - length) }
            while (occurrences.hasNext()) {
                val start = occurrences.nextMillis()
                if (start > end) break
                if (start !in cancelled) addInstance(event.id, start, start + length, begin, end)
            }
        }
    }

    private fun addInstance(eventId: Long, start: Long, finish: Long, begin: Long, end: Long) {
        if (start > end || finish < begin) return
        db.insert("Instances", null, ContentValues().apply {
            put("event_id", eventId)
            put("begin", start)
            put("end", finish)
        })
    }
}
