package app.garvimex.yuban

/** 点名册里取选中 id 的相关工单。 */
suspend fun YuBanAgentStore.loadRosterTasks(agents: List<AgentSummary>, selected: String): List<TaskItem> =
    tasksFor(agents, selected)
