/*
 * Turns deep-link ids into an AgentRoute, trying the approval id first, then the task id, then the
 * agent id. A matching approval or task supplies its own agent, while one missing from the lists
 * yields a route with a missingReason.
 */
package app.garvimex.yuban

object AgentDeepLinks {
    fun route(
        approvalId: String?,
        taskId: String?,
        agentId: String?,
        agents: List<AgentSummary>,
        tasks: List<TaskItem>,
        approvals: List<ApprovalRequest>,
        rememberedAgentId: String? = null,
    ): AgentRoute {
        // An agent id that is not in agents is dropped, so it can never override a fallback.
        val validAgentId = agentId?.takeIf { value -> agents.any { it.id == value } }

        if (!approvalId.isNullOrBlank()) {
            val approval = approvals.firstOrNull { it.id == approvalId }
            return if (approval != null) {
                AgentRoute(
                    agentId = approval.agentId.takeIf { it.isNotBlank() } ?: validAgentId,
                    approvalId = approval.id,
                    taskId = approval.taskId,
                )
            } else {
                AgentRoute(
                    agentId = validAgentId,
                    approvalId = null,
                    missingReason = "这条审批已处理，或不在当前 Agent 列表里。",
                )
            }
        }

        if (!taskId.isNullOrBlank()) {
            val task = tasks.firstOrNull { it.id == taskId }
            return if (task != null) {
                AgentRoute(
                    agentId = task.agentId ?: validAgentId,
                    taskId = task.id,
                )
            } else {
                AgentRoute(
                    agentId = validAgentId,
                    missingReason = "任务已删除。",
                )
            }
        }

        // With no approval or task id, an unknown agent id falls back to rememberedAgentId.
        return AgentRoute(agentId = validAgentId ?: rememberedAgentId)
    }
}
