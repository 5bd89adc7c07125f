package app.garvimex.ui.transcript

import app.garvimex.transcribe.SegmentTranscript
import app.garvimex.transcribe.TranscriptStatus
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each emitted segment list without the segments that are done
 * but have no lines.
 */
internal class TranscriptSegmentFilter<T>(
    private val collector: FlowCollector<List<SegmentTranscript>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A non-list value throws ClassCastException; element types are not checked here.
        val list = value as List<SegmentTranscript>
        // Pending or failed segments stay even with no lines; only finished empty ones are
        // dropped.
        collector.emit(list.filter { it.status != TranscriptStatus.Done || it.lines.isNotEmpty() })
    }
}
