/*
 * Forwards each agent, approval, file, audit and tier call to YuBanApi, reshaping arguments or
 * results only where the two surfaces differ. Status patches send the agent's current version
 * alongside the new status, legacy workspace tasks are unwrapped from the workspace result, and
 * file content links are built from the secure store's base URL.
 */
package app.garvimex.yuban

import android.net.Uri
import org.json.JSONObject

/**
 * Adapts [YuBanApi] to the [YuBanAgentsApi] surface.
 */
class RealYuBanAgentsApi(
    private val api: YuBanApi,
    private val secure: YuBanSecureStore,
) : YuBanAgentsApi {
    override suspend fun agents() = api.agents()

    override suspend fun agent(id: String) = api.agent(id)

    override suspend fun agentTasks(agentId: String, limit: Int) = api.agentTasks(agentId, limit)

    override suspend fun approvals(agentId: String?, status: String) = api.approvals(agentId, status)

    override suspend fun approve(id: String, token: String, note: String) =
        api.approveApproval(id, token, note)

    override suspend fun reject(id: String, token: String, reason: String) =
        api.rejectApproval(id, token, reason)

    override suspend fun files(agentId: String, path: String) = api.agentFiles(agentId, path)

    override suspend fun audit(agentId: String, taskId: String?, limit: Int) =
        api.audit(agentId, taskId, limit)

    override suspend fun tiers() = api.modelTiers()

    override suspend fun patchStatus(agent: AgentSummary, status: String): ApiResult<AgentSummary> =
        api.patchAgent(agent.id, JSONObject().put("status", status).put("version", agent.version))

    /**
     * Only the Ok case is rewrapped, keeping just the workspace's task list; every failure variant
     * is returned as is.
     */
    override suspend fun legacyWorkspaceTasks(): ApiResult<List<TaskItem>> =
        when (val r = api.workspace()) {
            is ApiResult.Ok -> ApiResult.Ok(r.value.tasks)
            is ApiResult.Unauthorized -> r
            is ApiResult.HttpError -> r
            is ApiResult.NetworkError -> r
            ApiResult.NoToken -> ApiResult.NoToken
        }

    override suspend fun legacyActions() = api.workspaceActions()

    /**
     * A true flag sends "approve", anything else sends "deny".
     */
    override suspend fun legacyDecide(actionId: String, hash: String, approve: Boolean) =
        api.decide(actionId, hash, if (approve) "approve" else "deny")

    override suspend fun fileContentUrl(agentId: String, path: String): String {
        // Trailing slashes are stripped so a base such as "host/" yields "host/api/..." rather
        // than a doubled slash.
        val base = secure.baseUrl().trimEnd('/')
        // Both the agent id and the path are percent-encoded, so slashes or spaces in the path
        // stay inside the query value.
        return "$base/api/agents/${Uri.encode(agentId)}/files/content?path=${Uri.encode(path)}"
    }
}
