/*
 * Opens a row's task by storing its id; focus is requested only when the task status is
 * "waiting_input". Rows without a task do nothing.
 */
package app.garvimex.yuban

import androidx.compose.runtime.MutableState

internal class OpenReminderAction(
        private val row: ReminderRow,
        private val openedTaskId: MutableState<String?>,
        private val openedFocus: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        row.task?.let { task ->
            openedTaskId.value = task.id
            openedFocus.value = task.status == "waiting_input"
        }
    }
}
