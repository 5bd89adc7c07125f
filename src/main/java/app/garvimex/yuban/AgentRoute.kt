/*
 * Holds an agent route target; isApproval is true exactly when approvalId is non-null.
 */
package app.garvimex.yuban

data class AgentRoute(
    val agentId: String?,
    val approvalId: String? = null,
    val taskId: String? = null,
    val missingReason: String? = null,
) {
    val isApproval: Boolean get() = approvalId != null
}
