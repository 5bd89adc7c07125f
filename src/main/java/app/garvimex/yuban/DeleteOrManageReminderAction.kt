/*
 * Soft-deletes the row's task through the store, or, for rows without a task, opens the manage
 * view by setting its flag.
 */
package app.garvimex.yuban

import androidx.compose.runtime.MutableState

internal class DeleteOrManageReminderAction(
    private val row: ReminderRow,
    private val store: YuBanStore,
    private val manage: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val task = row.task
        if (task != null) {
            store.softDeleteTask(task)
        } else {
            manage.value = true
        }
    }
}
