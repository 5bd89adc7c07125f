package app.garvimex.yuban

/**
 * Builds the agent roster: [rows] groups tasks by agent and collects tasks
 * without a known [AgentSummary] into one unassigned row.
 */
object AgentRoster {

    const val ALL_ID = "__all__"

    fun rows(
        agents: List<AgentSummary>,
        tasks: List<TaskItem>,
        approvals: List<ApprovalRequest> = emptyList(),
    ): List<AgentRosterRow> {
        // Tasks with a null or blank agentId are left out here and are picked up by the unassigned
        // row below.
        val byAgent = tasks
            .filter { !it.agentId.isNullOrBlank() }
            .groupBy { it.agentId!! }
        val rows = agents.map { agent ->
            val pending = approvals.count { it.agentId == agent.id && it.isPending() }
            // An agent with no tasks still gets a row with an empty task list.
            AgentRosterRow(agent, byAgent[agent.id].orEmpty(), pending)
        }
        // Orphan tasks = (a) they point at an agentId that is NOT in the agent list,
        // or (b) tasks without any agentId. Both go into one synthetic row.
        val known = agents.mapTo(mutableSetOf()) { it.id }
        // Every task lands in exactly one place: its agent's row, or this orphan list when the
        // agentId is blank or matches no listed agent.
        val orphanTasks = tasks.filter { it.agentId.isNullOrBlank() || it.agentId !in known }
        if (orphanTasks.isNotEmpty()) {
            val unassignedAgent = AgentSummary(
                id = "unassigned",
                name = "未归属任务",
                persona = AgentPersona("服务端没有给 agentId 的历史任务"),
                status = "active",
                counts = AgentCounts(
                    running = orphanTasks.count { it.status in AgentRosterRow.ACTIVE_STATUSES },
                    total = orphanTasks.size,
                ),
            )
            // The unassigned row always comes last. Its pending count is fixed at 0 because
            // approvals are only matched to listed agents.
            return rows + AgentRosterRow(unassignedAgent, orphanTasks, pendingApprovals = 0)
        }
        return rows
    }

    /**
     * Which row to select automatically. Keep the user's last choice first, then the
     * agent currently executing, then any active agent, and finally fall back to the
     * first row.
     */
    fun defaultSelection(
        rows: List<AgentRosterRow>,
        remembered: String?,
        activeAgentId: String?,
    ): String? {
        // With no rows there is nothing to select, so the result is null.
        if (rows.isEmpty()) return null
        val ids = rows.map { it.agent.id }.toSet()
        return when {
            // A remembered id whose agent is no longer listed is ignored and the next rule
            // applies.
            remembered != null && remembered in ids -> remembered
            activeAgentId != null && activeAgentId in ids -> activeAgentId
            else -> rows.firstOrNull { it.agent.status == "active" }?.agent?.id
                ?: rows.first().agent.id
        }
    }

    /** One row = that row's tasks; null or [ALL_ID] = the tasks of every row. */
    fun select(rows: List<AgentRosterRow>, id: String?): List<TaskItem> =
        if (id == null || id == ALL_ID) {
            rows.flatMap { it.tasks }
        } else {
            // An id that matches no row gives an empty list, not every task.
            rows.firstOrNull { it.agent.id == id }?.tasks.orEmpty()
        }

    /** Split "no token entered yet" from "no agents yet". */
    fun emptyStateText(hasToken: Boolean): String =
        if (hasToken) "还没有 Agent，先去 PC 的煜办里建一个，再回来刷新。"
        else "还没有填写煜办令牌，先在设置里填上。"
}
