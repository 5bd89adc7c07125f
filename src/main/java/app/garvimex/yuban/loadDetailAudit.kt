package app.garvimex.yuban

/** 取某 id 的审计记录原始 Api 结果。 */
internal suspend fun YuBanAgentStore.loadDetailAudit(agentId: String): ApiResult<List<AuditEntry>> =
    api.audit(agentId)
