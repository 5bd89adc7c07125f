/*
 * Immutable value pairing total and starred byte sizes with day and pending counts.
 */
package app.garvimex.transcribe

data class AudioUsage(val bytes: Long, val starredBytes: Long, val days: Int, val pending: Int)
