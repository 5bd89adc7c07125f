/*
 * Declares the suspending calls to the agent backend: agents, status changes, tiers, approvals,
 * tasks, audit, files and the legacy-prefixed calls. All return an ApiResult except legacyActions
 * and fileContentUrl, which return plain values.
 */
package app.garvimex.yuban

interface YuBanAgentsApi {
    suspend fun agents(): ApiResult<AgentsPayload>

    suspend fun agent(id: String): ApiResult<AgentDetail>

    /**
     * Takes the whole summary rather than an id; togglePause stores the returned summary into the
     * detail view.
     */
    suspend fun patchStatus(agent: AgentSummary, status: String): ApiResult<AgentSummary>

    suspend fun tiers(): ApiResult<List<ModelTierInfo>>

    suspend fun approvals(agentId: String?, status: String = "pending"): ApiResult<List<ApprovalRequest>>

    suspend fun approve(id: String, token: String, note: String = ""): ApiResult<ApprovalSnapshot>

    suspend fun reject(id: String, token: String, reason: String = ""): ApiResult<ApprovalSnapshot>

    suspend fun agentTasks(agentId: String, limit: Int = 30): ApiResult<List<TaskItem>>

    suspend fun legacyWorkspaceTasks(): ApiResult<List<TaskItem>>

    suspend fun legacyActions(): List<ActionItem>

    suspend fun legacyDecide(actionId: String, hash: String, approve: Boolean): ApiResult<Unit>

    suspend fun audit(agentId: String, taskId: String? = null, limit: Int = 100): ApiResult<List<AuditEntry>>

    suspend fun files(agentId: String, path: String = ""): ApiResult<List<AgentFileEntry>>

    suspend fun fileContentUrl(agentId: String, path: String): String?
}
