/*
 * One event: a Long start time, a scene string, and people kept as raw JSON text.
 */
package app.garvimex.data

data class RhythmEvent(
    val startAt: Long,
    val scene: String,
    val peopleJson: String,
)
