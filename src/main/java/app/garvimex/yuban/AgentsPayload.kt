/*
 * Groups agent summaries with the active agent's id, which defaults to null.
 */
package app.garvimex.yuban

data class AgentsPayload(
    val agents: List<AgentSummary>,
    val activeAgentId: String? = null,
)
