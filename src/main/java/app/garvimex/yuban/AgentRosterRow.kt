package app.garvimex.yuban

/** An agent row shown in the list pane: the agent plus the task pile it owns. */
data class AgentRosterRow(
    val agent: AgentSummary,
    val tasks: List<TaskItem>,
    val pendingApprovals: Int = 0,
) {
    /** Tasks still in an active status. */
    val runningCount: Int get() = tasks.count { it.status in ACTIVE_STATUSES }
    /**
     * The waiting set shares no status with the active set, so a task is counted in at most one of
     * these two counts.
     */
    val waitingCount: Int get() = tasks.count { it.status in WAITING_STATUSES }

    companion object {
        /**
         * Paused tasks count as active. AgentRoster also uses this set for the unassigned row's
         * active count.
         */
        val ACTIVE_STATUSES = setOf("running", "queued", "scheduled", "paused")
        val WAITING_STATUSES = setOf("waiting_approval", "waiting_input")
    }
}
