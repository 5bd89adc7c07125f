/*
 * Keeps calendar sync status in a private SharedPreferences file named "yuban_calendar". Nothing
 * is cached in this object: each getter reads preferences directly, and each setter writes with
 * apply(), which returns before the write reaches disk. When a key is unset, lastSyncAt reads 0,
 * enabled reads false, and lastResult and lastPullAt read null.
 */
package app.garvimex.yuban.calendar

import android.content.Context
import android.content.SharedPreferences

/** SharedPreferences 记录最近一次同步的时间 / 结果。 */
class PrefsCalendarSyncState(context: Context) : CalendarSyncState {

    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("yuban_calendar", Context.MODE_PRIVATE)

    override var lastSyncAt: Long
        get() = prefs.getLong(KEY_SYNC_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_SYNC_AT, value).apply()

    override var lastResult: String?
        get() = prefs.getString(KEY_RESULT, null)
        set(value) = prefs.edit().putString(KEY_RESULT, value).apply()

    /**
     * YuBanCalendarScheduler.ensure reads this flag to decide whether to start or cancel the
     * periodic sync job.
     */
    override var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_ENABLED, value).apply()

    /**
     * A blank value counts as absent in both directions. The getter turns a stored blank into
     * null, and the setter removes the key for null or blank, so callers only ever see null or a
     * non-blank string.
     */
    override var lastPullAt: String?
        get() = prefs.getString(KEY_PULL_AT, null)?.takeIf { it.isNotBlank() }
        set(value) {
            prefs.edit().apply {
                if (value.isNullOrBlank()) remove(KEY_PULL_AT) else putString(KEY_PULL_AT, value)
            }.apply()
        }

    companion object {
        private const val KEY_SYNC_AT = "lastSyncAt"
        private const val KEY_RESULT = "lastResult"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_PULL_AT = "lastPullAt"
    }
}
