/*
 * Contract for listing transcription sources, observing and storing the chosen one, and estimating
 * time and cost per source.
 */
package app.garvimex.redo

import app.garvimex.transcribe.TranscribeSource
import kotlinx.coroutines.flow.StateFlow

interface AsrChooser {
    val options: StateFlow<List<AsrOption>>
    val lastChoice: StateFlow<TranscribeSource>

    fun estimate(
        durationMs: Long,
        source: TranscribeSource,
    ): AsrEstimate

    fun remember(source: TranscribeSource)
}
