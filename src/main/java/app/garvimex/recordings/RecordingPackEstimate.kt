/*
 * Groups an estimate's day, segment and byte counts plus audio milliseconds.
 */
package app.garvimex.recordings

data class RecordingPackEstimate(
    val days: Int,
    val segments: Int,
    val bytes: Long,
    val audioMs: Long,
)
