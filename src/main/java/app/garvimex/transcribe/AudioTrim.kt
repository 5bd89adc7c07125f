/*
 * Immutable value grouping a byte count with day, segment and kept-pending counts.
 */
package app.garvimex.transcribe

data class AudioTrim(val bytes: Long, val days: Int, val segments: Int, val keptPending: Int)
