package app.garvimex.yuban

import androidx.compose.runtime.MutableState

import app.garvimex.recurrence.RecurrenceRepository

/**
 * Primary action for combined summary rows.
 *
 * Rows with a task open that task; recurring summaries without a task open
 * the recurrence manager.
 */
internal class ReminderPrimaryAction(
    private val row: ReminderRow,
    private val recurrence: RecurrenceRepository?,
    private val openedTaskId: MutableState<String?>,
    private val openedFocus: MutableState<Boolean>,
    private val manage: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val task = row.task
        if (task != null) {
            openedTaskId.value = task.id
            openedFocus.value = task.status == "waiting_input"
            return
        }
        if (row.summary != null && recurrence != null) {
            manage.value = true
        }
    }
}
