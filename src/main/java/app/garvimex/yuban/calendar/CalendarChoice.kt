package app.garvimex.yuban.calendar

import android.database.Cursor
import android.provider.CalendarContract

/**
 * Chooses which writable calendar receives events. [AndroidSystemCalendar]
 * queries the provider and hands the calendar rows here.
 */
object CalendarChoice {

    /** Access level assumed when the cursor has no access-level column. */
    const val ACCESS_CONTRIBUTOR = 500

    /** Hint for a clear error when the system has no calendar that accepts inserted events. */
    const val NO_WRITABLE_MESSAGE = "系统里没有可写日历，请先在系统日历 App 里新建一个本地日历，再回来同步。"

    /** Keep only calendars that accept inserted events (write-allowed). */
    fun writable(all: List<SystemCalendarInfo>): List<SystemCalendarInfo> =
        all.filter { it.isWritable }

    /**
     * Writable calendars, local ones first; ties broken by display name for stability.
     */
    fun ordered(all: List<SystemCalendarInfo>): List<SystemCalendarInfo> =
        writable(all)
            .sortedWith(compareByDescending<SystemCalendarInfo> { it.isLocal }.thenBy { it.displayName })

    /** The first calendar in [ordered] order, if any. */
    fun pickDefault(all: List<SystemCalendarInfo>): SystemCalendarInfo? =
        ordered(all).firstOrNull()

    /**
     * Resolve the calendar to use: an explicitly remembered [savedId] wins if it is
     * still present and writable; otherwise fall back to the first in [ordered] order.
     */
    fun resolve(all: List<SystemCalendarInfo>, savedId: Long?): SystemCalendarInfo? {
        val ordered = ordered(all)
        // A saved id that is missing or no longer writable is not in ordered, so the first ordered
        // calendar is used instead. A null savedId, or an empty list, returns that first entry or
        // null.
        return ordered.firstOrNull { savedId != null && it.id == savedId } ?: ordered.firstOrNull()
    }

    /** Read every writable calendar from a `CalendarContract.Calendars` cursor. */
    fun readWritable(cursor: Cursor?): List<SystemCalendarInfo> {
        // A null cursor yields an empty list, not an error.
        cursor ?: return emptyList()
        fun col(name: String) = cursor.getColumnIndex(name)
        // Without an id column no row can be addressed, so nothing is returned.
        val idIndex = col(CalendarContract.Calendars._ID).takeIf { it >= 0 } ?: return emptyList()
        val nameIndex = col(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
        val accountNameIndex = col(CalendarContract.Calendars.ACCOUNT_NAME)
        val accountTypeIndex = col(CalendarContract.Calendars.ACCOUNT_TYPE)
        val accessIndex = col(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL)
        val visibleIndex = col(CalendarContract.Calendars.VISIBLE)

        val out = mutableListOf<SystemCalendarInfo>()
        while (cursor.moveToNext()) {
            out += SystemCalendarInfo(
                id = cursor.getLong(idIndex),
                displayName = nameIndex.takeIf { it >= 0 }?.let { cursor.getString(it) }.orEmpty(),
                accountName = accountNameIndex.takeIf { it >= 0 }?.let { cursor.getString(it) }.orEmpty(),
                accountType = accountTypeIndex.takeIf { it >= 0 }?.let { cursor.getString(it) }.orEmpty(),
                accessLevel = accessIndex.takeIf { it >= 0 }?.let { cursor.getInt(it) } ?: ACCESS_CONTRIBUTOR,
                visible = visibleIndex.takeIf { it >= 0 }?.let { cursor.getInt(it) != 0 } ?: true,
            )
        }
        // The result is already filtered to writable calendars and sorted local-first, so callers
        // need not sort again.
        return ordered(out)
    }

    /** Name hints that mark a local calendar. */
    val LOCAL_HINTS = listOf("本地", "phone", "local")
}
