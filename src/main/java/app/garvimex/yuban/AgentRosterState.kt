/*
 * Models the agent roster screen as one of five sealed states, so an exhaustive `when` must handle
 * loading, ready, empty, failed and forbidden.
 */
package app.garvimex.yuban

/** UI state of the agent roster screen. */
sealed interface AgentRosterState {
    data object Loading : AgentRosterState

    data class Ready(
        val rows: List<AgentRosterRow>,
        val selectedId: String?,
        /** Tasks under the current selection. */
        val tasks: List<TaskItem>,
        val approvals: List<ApprovalRequest>,
        val offline: Boolean = false,
        val legacy: Boolean = false,
        val banner: String? = null,
    ) : AgentRosterState

    data class Empty(val message: String) : AgentRosterState

    /**
     * Only Failed carries an ErrorKind, so failure kinds can be told apart beyond the message
     * text.
     */
    data class Failed(val message: String, val kind: ErrorKind) : AgentRosterState

    data class Forbidden(val message: String) : AgentRosterState
}
