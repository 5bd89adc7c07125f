package app.garvimex.yuban

/** 取某 id 的文件列表原始 Api 结果。 */
internal suspend fun YuBanAgentStore.loadDetailFiles(agentId: String): ApiResult<List<AgentFileEntry>> =
    api.files(agentId)
