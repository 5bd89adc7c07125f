/*
 * Pairs an agent summary with workspace, limits and instructions, each defaulted.
 */
package app.garvimex.yuban

data class AgentDetail(
    val summary: AgentSummary,
    val workspace: AgentWorkspace = AgentWorkspace(),
    val limits: AgentLimits = AgentLimits(),
    val instructions: String = "",
)
