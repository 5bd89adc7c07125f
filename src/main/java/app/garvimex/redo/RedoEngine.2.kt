package app.garvimex.redo

import app.garvimex.data.CaptureDatabase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.max

class RedoEngine(
    private val db: CaptureDatabase,
    private val video: VideoWriter,
    private val dj: SoundDjEngine,
    private val tempoMinimumMillis: () -> Long,
    private val pauseMillis: () -> Long,
    private val transcribeJobs: OnDeviceTranscribeEngine,
    private val dao: RedoDao,
) {
    val state: MutableStateFlow<RedoExportState> = MutableStateFlow(RedoExportState.Idle)

    suspend fun select(request: RedoRequest): RedoSelection {
        val events =
            request.eventIds
                .distinct()
                .mapNotNull { db.memory().event(it) }
        val segments = db.transcribe().exportSegments(request.segmentIds.distinct())
        var ranges =
            mergedRanges(
                if (request.scope == RedoScope.TranscribeOnly) {
                    segments.map { RedoRange(it.segment.startAt, it.segment.endAt) }
                } else {
                    events.map { RedoRange(it.startAt, it.endAt) }
                },
            )
        if (request.scope != RedoScope.TranscribeOnly) {
            ranges = joinNearby(ranges, events.map { it.id }.toSet())
            val selectedEvents =
                ranges
                    .flatMap { dao.events(it.start, it.end) }
                    .distinctBy { it.id }
            val selectedSegments =
                db.transcribe().exportSegments(
                    ranges
                        .flatMap { dao.segments(it.start, it.end) }
                        .map { it.id }
                        .distinct(),
                )
            return RedoSelection(ranges, selectedEvents, selectedSegments)
        }
        // Transcribe-only selections carry no events and are never joined.
        return RedoSelection(ranges, emptyList(), segments)
    }

    // Joins a range into the previous one when the gap is within the pause and holds only selected events.
    private suspend fun joinNearby(
        ranges: List<RedoRange>,
        selected: Set<Long>,
    ): List<RedoRange> {
        val pause = pauseMillis()
        val joined = mutableListOf<RedoRange>()
        ranges.forEach { range ->
            val last = joined.lastOrNull()
            if (
                last != null &&
                range.start - last.end <= pause &&
                dao.events(last.end, range.start).all { it.id in selected }
            ) {
                // max keeps the end from shrinking when the new range ends before the last one.
                joined[joined.lastIndex] = last.copy(end = max(last.end, range.end))
            } else {
                joined += range
            }
        }
        return joined
    }
}
