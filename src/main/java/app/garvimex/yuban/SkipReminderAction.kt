/*
 * Marks a task row skipped by storing a "skipped" override under the row key and bumping the
 * counter; rows without a task are ignored.
 */
package app.garvimex.yuban

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState

internal class SkipReminderAction(
        private val row: ReminderRow,
        private val prefs: SharedPreferences,
        private val overridesTick: MutableIntState
) : Function0<Unit> {
    override fun invoke() {
        row.task?.let {
            prefs.edit().putString(row.key, "skipped").apply()
            overridesTick.intValue++
        }
    }
}
