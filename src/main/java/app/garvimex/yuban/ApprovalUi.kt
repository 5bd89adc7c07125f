package app.garvimex.yuban

/** Per-item UI state for an approval card the user just acted on. */
sealed interface ApprovalUi {
    data object Idle : ApprovalUi
    data class Busy(val approve: Boolean) : ApprovalUi
    /**
     * settled defaults to true, so an unsettled result must pass false explicitly.
     */
    data class Done(val text: String, val settled: Boolean = true) : ApprovalUi
    /**
     * Failure with a message; [retryable] defaults to true.
     */
    data class Error(val text: String, val retryable: Boolean = true) : ApprovalUi
}
