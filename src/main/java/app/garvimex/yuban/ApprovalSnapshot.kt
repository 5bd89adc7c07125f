package app.garvimex.yuban

/**
 * Id and current status of an approval request.
 */
data class ApprovalSnapshot(val id: String, val status: String) {
    /**
     * Lowercased first, since both status sets hold only lowercase values.
     */
    val isTerminal: Boolean get() = status.lowercase() in ApprovalRequest.TERMINAL_STATUSES
    val isRunning: Boolean get() = status.lowercase() in setOf("executing", "queued", "running")
}
