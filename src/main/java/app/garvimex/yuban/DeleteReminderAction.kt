/*
 * Soft-deletes the row's task through the store; rows without a task do nothing.
 */
package app.garvimex.yuban

internal class DeleteReminderAction(
        private val row: ReminderRow,
        private val store: YuBanStore
) : Function0<Unit> {
    override fun invoke() {
        row.task?.let { task -> store.softDeleteTask(task) }
    }
}
