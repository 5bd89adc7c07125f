/*
 * Immutable snapshot of queue counts, run times, last error, usage seconds and run counters
 * defaulting to zero.
 */
package app.garvimex.transcribe

data class TranscribeQueueState(
    val pending: Int,
    val failed: Int,
    val running: Boolean,
    val lastRunAt: Long?,
    val nextRunAt: Long?,
    val lastError: String?,
    val usedSecondsToday: Long,
    val usedSecondsTotal: Long,
    val runTotal: Int = 0,
    val runDone: Int = 0,
)
