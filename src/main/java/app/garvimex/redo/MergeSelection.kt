/*
 * Pairs a list of memory events with a list of transcript lines.
 */
package app.garvimex.redo

import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.TranscriptLineEntity

data class MergeSelection(
    val events: List<MemoryEventEntity>,
    val lines: List<TranscriptLineEntity>,
)
