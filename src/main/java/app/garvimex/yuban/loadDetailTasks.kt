package app.garvimex.yuban

/** 取某 id 的工单；拉不到给空。 */
internal suspend fun YuBanAgentStore.loadDetailTasks(agentId: String): List<TaskItem> =
    (api.agentTasks(agentId) as? ApiResult.Ok)?.value ?: emptyList()
