/*
 * Switches an agent between paused and active through the API, sets a notice for each result kind,
 * and on success updates a matching open detail view before refreshing.
 */
package app.garvimex.yuban

internal suspend fun YuBanAgentStore.togglePause(agent: AgentSummary) {
    val newStatus = if (agent.status == "paused") "active" else "paused"
    when (val result = api.patchStatus(agent, newStatus)) {
        is ApiResult.Ok -> {
            notice = if (newStatus == "paused") "已暂停该 Agent" else "已恢复该 Agent"
            val detailState = detail
            // The summary is replaced only when the open detail shows this same agent, so another
            // agent's view is left unchanged.
            if (detailState is AgentDetailUi.Ready && detailState.detail.summary.id == agent.id) {
                detail = detailState.copy(detail = detailState.detail.copy(summary = result.value))
            }
            refreshNow()
        }
        ApiResult.NoToken -> notice = "请先在设置里填写令牌"
        is ApiResult.Unauthorized -> notice = "令牌无效或已过期"
        is ApiResult.HttpError -> {
            val msg = if (result.code == 409) "别处刚改过这个 Agent，已刷新，请再看一次"
            else "切换状态失败：HTTP ${result.code}"
            notice = msg
        }
        is ApiResult.NetworkError -> notice = "切换状态失败：网络不可用"
    }
    // Reached after every handled result, success or failure, so the busy marker is always
    // released.
    busyAgentId = null
}
