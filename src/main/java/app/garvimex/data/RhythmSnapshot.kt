/*
 * Groups line spans, media spans and events into one immutable value.
 */
package app.garvimex.data

data class RhythmSnapshot(
    val lines: List<RhythmSpan>,
    val media: List<RhythmSpan>,
    val events: List<RhythmEvent>,
)
