/*
 * Models the agent detail screen as loading, forbidden, failed with an error kind, or ready with
 * the agent's tasks, files, audit and tiers.
 */
package app.garvimex.yuban

sealed interface AgentDetailUi {
    data object Loading : AgentDetailUi
    data class Forbidden(val message: String) : AgentDetailUi
    data class Failed(val message: String, val kind: ErrorKind) : AgentDetailUi
    /**
     * The defaults mean a Ready built from only the five data fields has no section errors, files
     * allowed and offline false.
     */
    data class Ready(
        val detail: AgentDetail,
        val tasks: List<TaskItem>,
        val files: List<AgentFileEntry>,
        val audit: List<AuditEntry>,
        val tiers: List<ModelTierInfo>,
        val filesError: String? = null,
        val auditError: String? = null,
        val filesForbidden: Boolean = false,
        val offline: Boolean = false,
    ) : AgentDetailUi
}
