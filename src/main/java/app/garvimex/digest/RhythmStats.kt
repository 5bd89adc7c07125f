package app.garvimex.digest

import java.time.LocalDate

import kotlinx.coroutines.flow.Flow

/** What the rhythm card reads: today measured against the user's own baseline. */
interface RhythmStats {
    /** Baseline figures for [date]. */
    fun baseline(date: LocalDate): Flow<RhythmBaseline?>
}
