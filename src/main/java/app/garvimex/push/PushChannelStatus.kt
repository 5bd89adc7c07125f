/*
 * Per-channel push state snapshot; the three nullable fields allow absent values.
 */
package app.garvimex.push

data class PushChannelStatus(
    val lastPushAt: Long?,
    val lastResult: String?,
    val lastError: String?,
    val running: Boolean,
)
