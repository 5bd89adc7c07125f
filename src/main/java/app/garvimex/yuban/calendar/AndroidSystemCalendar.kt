/*
 * Syncs events with the device's Android Calendar Provider through the SystemCalendar interface,
 * always targeting one writable calendar. The calendar list comes from a provider query that
 * CalendarChoice filters and orders. ensureCalendar picks the saved calendar or falls back to a
 * default, and stores that choice in the selection store. listEvents reads that calendar's events,
 * and insert and update first convert events with CalendarConvert. Each provider call turns a
 * SecurityException into CalendarAccessException.
 */
package app.garvimex.yuban.calendar

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract
import java.time.ZoneId

/**
 * Reads and writes the Android Calendar Provider for one selected writable
 * calendar. A missing calendar permission, or the lack of any writable
 * calendar, surfaces as [CalendarAccessException].
 *
 * Time handling: events are stored as DTSTART/DTEND millis plus EVENT_TIMEZONE,
 * as computed by [CalendarConvert]; all-day events carry the UTC zone.
 */
class AndroidSystemCalendar(
    context: Context,
    private val selection: CalendarSelectionStore = PrefsCalendarSelectionStore(context),
) : SystemCalendar {

    private val appContext = context.applicationContext
    /**
     * A getter, so each access fetches the resolver from the application context held above.
     */
    private val resolver get() = appContext.contentResolver

    /**
     * A null cursor from the query becomes an empty list inside readWritable, so this never
     * returns null.
     */
    override fun writableCalendars(): List<SystemCalendarInfo> = try {
        resolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.ACCOUNT_TYPE,
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                CalendarContract.Calendars.VISIBLE,
            ),
            null,
            null,
            null,
        ).use(CalendarChoice::readWritable)
    } catch (_: SecurityException) {
        throw CalendarAccessException(PERMISSION_MESSAGE)
    } catch (t: Exception) {
        // Any other failure is wrapped, using the exception's message or, if that is null, its
        // class name.
        throw CalendarAccessException("读取系统日历失败：${t.message ?: t.javaClass.simpleName}")
    }

    /**
     * Re-queries the provider on every call and, unlike ensureCalendar, never writes the fallback
     * choice back to the store.
     */
    fun selectedCalendar(): SystemCalendarInfo? = CalendarChoice.resolve(
        all = writableCalendars(),
        savedId = selection.calendarId,
    )

    /**
     * The id is stored without checking that it exists; resolve falls back later if it is missing
     * or not writable.
     */
    fun selectCalendar(calendarId: Long) {
        selection.calendarId = calendarId
    }

    override fun ensureCalendar(): Long {
        val calendars = writableCalendars()
        val selected = CalendarChoice.resolve(calendars, selection.calendarId)
            ?: throw CalendarAccessException(CalendarChoice.NO_WRITABLE_MESSAGE)
        // Storing the fallback keeps later calls on the same calendar. For example, if saved id 7
        // was removed and calendar 3 sorts first, 3 is stored.
        if (selection.calendarId != selected.id) selection.calendarId = selected.id
        return selected.id
    }

    override fun listEvents(): List<LocalCalendarEvent> {
        try {
            // If no calendar is writable, the CalendarAccessException from here passes the
            // SecurityException catch unchanged.
            val calendarId = ensureCalendar()
            val out = mutableListOf<LocalCalendarEvent>()
            resolver.query(
                CalendarContract.Events.CONTENT_URI,
                arrayOf(
                    CalendarContract.Events._ID,
                    CalendarContract.Events.TITLE,
                    CalendarContract.Events.DTSTART,
                    CalendarContract.Events.DTEND,
                    CalendarContract.Events.ALL_DAY,
                    CalendarContract.Events.EVENT_TIMEZONE,
                    CalendarContract.Events.EVENT_LOCATION,
                    CalendarContract.Events.DESCRIPTION,
                ),
                "${CalendarContract.Events.CALENDAR_ID} = ? AND ${CalendarContract.Events.DELETED} = 0",
                arrayOf(calendarId.toString()),
                null,
            )?.use { cursor ->
                val idIndex = cursor.getColumnIndexOrThrow(CalendarContract.Events._ID)
                val titleIndex = cursor.getColumnIndexOrThrow(CalendarContract.Events.TITLE)
                val startIndex = cursor.getColumnIndexOrThrow(CalendarContract.Events.DTSTART)
                val endIndex = cursor.getColumnIndexOrThrow(CalendarContract.Events.DTEND)
                val allDayIndex = cursor.getColumnIndexOrThrow(CalendarContract.Events.ALL_DAY)
                val timeZoneIndex = cursor.getColumnIndexOrThrow(CalendarContract.Events.EVENT_TIMEZONE)
                val locationIndex = cursor.getColumnIndexOrThrow(CalendarContract.Events.EVENT_LOCATION)
                val descriptionIndex = cursor.getColumnIndexOrThrow(CalendarContract.Events.DESCRIPTION)
                while (cursor.moveToNext()) {
                    val start = cursor.getLong(startIndex)
                    // An end at or before the start becomes a one-hour event. For example, start
                    // 1,000,000 with end 0 gives end 4,600,000.
                    val end = cursor.getLong(endIndex).takeIf { it > start } ?: (start + 3_600_000L)
                    out += LocalCalendarEvent(
                        systemId = cursor.getLong(idIndex),
                        title = cursor.getString(titleIndex) ?: "",
                        startMillis = start,
                        endMillis = end,
                        allDay = cursor.getInt(allDayIndex) == 1,
                        timeZone = cursor.getString(timeZoneIndex).orEmpty()
                            .ifBlank { ZoneId.systemDefault().id },
                        location = cursor.getString(locationIndex) ?: "",
                        description = cursor.getString(descriptionIndex) ?: "",
                    )
                }
            }
            return out
        } catch (_: SecurityException) {
            throw CalendarAccessException(PERMISSION_MESSAGE)
        }
    }

    override fun insert(event: CalendarEvent, calendarId: Long): Long {
        try {
            // The id passed here is a placeholder; the real id comes from the URI the provider
            // returns.
            val local = CalendarConvert.toLocal(event, systemId = 0L)
            val values = contentValues(local).apply {
                put(CalendarContract.Events.CALENDAR_ID, calendarId)
                // All-day rows are written with the UTC zone, matching the class rule; other
                // events keep the zone chosen by CalendarConvert.
                put(CalendarContract.Events.EVENT_TIMEZONE, if (local.allDay) "UTC" else local.timeZone)
            }
            // A null URI means the provider rejected the row; the error message names the event
            // title.
            val uri = resolver.insert(CalendarContract.Events.CONTENT_URI, values)
                ?: throw CalendarAccessException("写入系统日历失败：${event.title}")
            return ContentUris.parseId(uri)
        } catch (_: SecurityException) {
            throw CalendarAccessException(WRITE_PERMISSION_MESSAGE)
        }
    }

    override fun update(systemId: Long, event: CalendarEvent): Boolean {
        try {
            val local = CalendarConvert.toLocal(event, systemId)
            val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, systemId)
            val values = contentValues(local).apply {
                // CALENDAR_ID is not written, so an update leaves the event in whichever calendar
                // already holds it.
                put(CalendarContract.Events.EVENT_TIMEZONE, if (local.allDay) "UTC" else local.timeZone)
            }
            // Returns false when no row matched the id, for example after the event was deleted.
            return resolver.update(uri, values, null, null) > 0
        } catch (_: SecurityException) {
            throw CalendarAccessException(WRITE_PERMISSION_MESSAGE)
        }
    }

    override fun delete(systemId: Long): Boolean {
        try {
            val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, systemId)
            // Returns true only when the provider reports at least one deleted row.
            return resolver.delete(uri, null, null) > 0
        } catch (_: SecurityException) {
            throw CalendarAccessException(WRITE_PERMISSION_MESSAGE)
        }
    }

    /**
     * Holds the fields shared by insert and update; each caller adds its own zone and, for insert,
     * the calendar id.
     */
    private fun contentValues(local: LocalCalendarEvent): ContentValues = ContentValues().apply {
        put(CalendarContract.Events.TITLE, local.title)
        put(CalendarContract.Events.DTSTART, local.startMillis)
        put(CalendarContract.Events.DTEND, local.endMillis)
        put(CalendarContract.Events.ALL_DAY, if (local.allDay) 1 else 0)
        put(CalendarContract.Events.EVENT_LOCATION, local.location)
        put(CalendarContract.Events.DESCRIPTION, local.description)
        // Written events carry no reminders.
        put(CalendarContract.Events.HAS_ALARM, 0)
    }

    companion object {
        /**
         * Used for read failures; insert, update and delete use the write-permission message
         * below.
         */
        const val PERMISSION_MESSAGE = "没有日历读写权限，请允许“日历”权限后再同步。"
        const val WRITE_PERMISSION_MESSAGE = "没有日历写权限，请允许“日历”权限后再同步。"
    }
}
