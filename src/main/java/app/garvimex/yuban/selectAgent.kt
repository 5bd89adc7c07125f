/*
 * Fetches tasks and approvals for the chosen id, caches them and seeds the gate, then rebuilds the
 * roster rows and keeps only pending approvals in state.
 */
package app.garvimex.yuban

/** 切换选中 id：重拉工单与审批，缓存审批并设置门禁，再重组点名册行（当前态仍为 Ready 才回写）。 */
suspend fun YuBanAgentStore.selectAgent(current: AgentRosterState.Ready, agentId: String) {
    val agents = current.rows.map { it.agent }
    val tasks = tasksFor(agents, agentId)
    val approvals = approvalsOf(agentId)
    cacheApprovals(approvals)
    seedGate(approvals)
    // The roster is re-read after the suspending fetches; if it is no longer Ready, the results
    // are dropped.
    val live = roster as? AgentRosterState.Ready ?: return
    // Rows come from the live agents, not from `current`, which may be stale.
    val rows = AgentRoster.rows(live.rows.map { it.agent }, tasks, approvals)
    roster = live.copy(
        rows = rows,
        selectedId = agentId,
        tasks = tasks,
        approvals = approvals.filter { it.isPending() },
    )
}
