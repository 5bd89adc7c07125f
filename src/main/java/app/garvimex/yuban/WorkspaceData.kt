package app.garvimex.yuban

/** Snapshot of the workspace the screen renders. */
data class WorkspaceData(
    val tasks: List<TaskItem>,
    val notifications: List<NotificationItem>,
    val monitors: List<MonitorItem>,
    val artifacts: List<ArtifactItem>,
    val identityName: String,
    val actions: List<ActionItem> = emptyList(),
    val mail: List<MailItem> = emptyList(),
) {
    // The currently-pending ActionItem that needs approval/rejection for a given task,
    // or null if nothing is waiting.
    fun pendingActionFor(task: TaskItem): ActionItem? {
        // Look up only when the task is waiting or has a non-blank actionId; either condition
        // alone is enough.
        if (task.status != "waiting_approval" && task.actionId.isNullOrBlank()) return null
        // A pending action whose id equals actionId wins over the looser taskId or hash match
        // below.
        return actions.firstOrNull {
            it.isPending && task.actionId != null && it.id == task.actionId
        } ?: actions.firstOrNull {
            it.isPending && (it.taskId == task.id || (task.actionId != null && it.hash == task.actionId))
        }
    }
}
