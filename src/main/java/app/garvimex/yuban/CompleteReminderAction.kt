/*
 * Completes a reminder row for the current day, choosing the path by what the row holds. A summary
 * row records a Done occurrence for its rule on today's date. A task row stores a "done" override
 * in preferences and may pause the task.
 */
package app.garvimex.yuban

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.garvimex.recurrence.OccurrenceState
import app.garvimex.recurrence.RecurrenceRepository

import java.time.LocalDate

internal class CompleteReminderAction(
    private val row: ReminderRow,
    private val recurrence: RecurrenceRepository?,
    private val prefs: SharedPreferences,
    private val store: YuBanStore,
    private val today: MutableState<LocalDate>,
    private val overridesTick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        val summary = row.summary
        val task = row.task
        // A summary takes precedence, so a row with both never reaches the task branch.
        if (summary != null) {
            // Without a repository, summary rows are left unchanged.
            if (recurrence != null) {
                recurrence.setOccurrence(
                    ruleId = summary.rule.id,
                    date = today.value,
                    state = OccurrenceState.Done,
                )
            }
        } else if (task != null) {
            prefs.edit().putString(row.key, "done").apply()
            // Changing this counter makes Compose readers re-read the overrides.
            overridesTick.intValue++
            if (task.status in setOf("scheduled", "running")) {
                store.control(task.id, "pause")
            }
        }
    }
}
