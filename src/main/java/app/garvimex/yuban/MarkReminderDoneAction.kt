/*
 * Marks a task row done by storing a "done" override under the row key and bumping the override
 * counter; rows without a task are ignored.
 */
package app.garvimex.yuban

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState

internal class MarkReminderDoneAction(
        private val row: ReminderRow,
        private val prefs: SharedPreferences,
        private val store: YuBanStore,
        private val overridesTick: MutableIntState
) : Function0<Unit> {
    override fun invoke() {
        row.task?.let { task ->
            prefs.edit().putString(row.key, "done").apply()
            overridesTick.intValue++
            if (task.status in setOf("scheduled", "running")) {
                store.control(task.id, "pause")
            }
        }
    }
}
