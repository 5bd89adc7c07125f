/*
 * Persists the selected calendar id in private shared preferences, treating zero or negative ids
 * as no selection.
 */
package app.garvimex.yuban.calendar

import android.content.Context

/** 只保存所选日历的 id。 */
class PrefsCalendarSelectionStore(context: Context) : CalendarSelectionStore {
    private val prefs = context.applicationContext
        .getSharedPreferences("yuban_calendar", Context.MODE_PRIVATE)

    /**
     * Zero is the default for a missing key, so only positive stored values read back as an id.
     * Assigning null or a value such as -3 removes the key instead of storing it.
     */
    override var calendarId: Long?
        get() {
        val value = prefs.getLong(KEY_CALENDAR_ID, 0L)
        return value.takeIf { it > 0L }
    }
        set(value) {
        prefs.edit().apply {
            if (value != null && value > 0L) {
                putLong(KEY_CALENDAR_ID, value)
            } else {
                remove(KEY_CALENDAR_ID)
            }
        }.apply()
    }

    companion object {
        private const val KEY_CALENDAR_ID = "selectedCalendarId"
    }
}
