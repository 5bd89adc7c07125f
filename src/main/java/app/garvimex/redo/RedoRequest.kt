package app.garvimex.redo

import app.garvimex.transcribe.TranscribeSource

/** Rerun [scope] over the chosen memory [eventIds] / [segmentIds]; [asr] and [llmPresetId] are optional choices.
 *  A selection may mix whole events and single segments. */
data class RedoRequest(
    val eventIds: List<Long> = emptyList(),
    val segmentIds: List<Long> = emptyList(),
    val scope: RedoScope,
    val asr: TranscribeSource? = null,
    val llmPresetId: String? = null,
)
