/*
 * Time range as two Long values; nothing here enforces that startAt precedes endAt.
 */
package app.garvimex.data

data class RhythmSpan(
    val startAt: Long,
    val endAt: Long,
)
