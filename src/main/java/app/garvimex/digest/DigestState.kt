/*
 * Snapshot of digest progress: pending lines, run status, errors, token usage.
 */
package app.garvimex.digest

data class DigestState(
    val pendingLines: Int,
    val running: Boolean,
    val lastRunAt: Long?,
    val lastError: String?,
    val tokensToday: Long,
)
