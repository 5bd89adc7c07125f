package app.garvimex.transcribe

import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.SegmentWithLines
import java.io.File

data class ExportSource(
    val row: SegmentWithLines,
    val events: List<MemoryEventEntity>,
) {
    /** False once the audio file is missing. */
    val audio: Boolean get() = File(row.segment.path).isFile

    /** Has voice-input lines but no audio file. */
    val voice: Boolean get() = row.lines.any { !it.voiceInputJson.isNullOrBlank() } && !audio

    /** Overlaps an event of the "媒体" scene. */
    val media: Boolean get() = events.any {
        // Strict comparisons, so an event that only touches the segment's start or end does not
        // count as overlapping.
        it.scene == "媒体" &&
            it.startAt < row.segment.endAt &&
            it.endAt > row.segment.startAt
    }
}
