/*
 * Holds a hint tied to one line: its id, text and timestamp.
 */
package app.garvimex.digest

data class DoneHint(
    val lineId: Long,
    val text: String,
    val at: Long,
)
