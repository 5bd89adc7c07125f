/*
 * Agent tallies for running, awaiting approval and total, each defaulting to zero.
 */
package app.garvimex.yuban

data class AgentCounts(
    val running: Int = 0,
    val waitingApproval: Int = 0,
    val total: Int = 0,
)
