/*
 * Holds the five integer baseline figures that RhythmStats.baseline emits for a date, or null.
 */
package app.garvimex.digest

data class RhythmBaseline(
    val days: Int,
    val speechMinutes: Int,
    val events: Int,
    val people: Int,
    val meetings: Int,
)
