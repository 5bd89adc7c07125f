package app.garvimex.yuban

/** 取某一台的相关工单。 */
internal suspend fun YuBanAgentStore.tasksForAgent(agent: AgentSummary): List<TaskItem> =
    tasksOf(agent.id)
