package app.garvimex.redo

import app.garvimex.data.CaptureDatabase
import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.TranscriptLineEntity
import java.io.File

class RedoEngine(private val db: CaptureDatabase, private val chooser: AsrChooser, private val dao: RedoDao) {
    suspend fun selectMerge(request: RedoRequest): MergeSelection {
        // Unknown ids are dropped and repeated ids are looked up once.
        val events = request.eventIds.distinct().mapNotNull { db.memory().event(it) }.sortedBy { it.startAt }
        val lines = if (events.isEmpty()) emptyList() else dao.eventLines(events.map { it.id }).distinctBy { it.id }.sortedBy { it.id }
        return MergeSelection(events, lines)
    }
    /**
     * A negative result means events overlap. With fewer than two events it is 0. Example: [0,10]
     * and [15,20] give 5.
     */
    private fun maxGap(events: List<MemoryEventEntity>) = events.sortedBy { it.startAt }.zipWithNext { a, b -> b.startAt - a.endAt }.maxOrNull() ?: 0L

    suspend fun estimate(request: RedoRequest): RedoEstimate {
        if (request.scope == RedoScope.Merge) {
            val s = selectMerge(request)
            return RedoEstimate(s.events.size, 0, 0L, 0, 0, s.events.count { it.editedAt != null }, 15_000L, null, s.lines.size, maxGap(s.events), false)
        }
        val s = select(request)
        val existing = s.segments.filter { File(it.segment.path).isFile }
        val audioMs = existing.sumOf { (it.segment.endAt - it.segment.startAt).coerceAtLeast(0L) }
        val asr = if (getTranscribes(request.scope)) chooser.estimate(audioMs, request.asr ?: chooser.lastChoice.value) else AsrEstimate(0L, 0.0)
        // An event is orphaned when no segment whose file still exists overlaps it.
        val orphaned = s.events.count { e -> s.segments.none { x -> File(x.segment.path).isFile && overlap(e.startAt,e.endAt,x.segment.startAt,x.segment.endAt) > 0L } }
        // A null ASR eta stays null. Otherwise 15 s per range is added unless the scope is
        // TranscribeOnly.
        return RedoEstimate(s.events.size, s.segments.size, audioMs, orphaned, s.segments.size - existing.size, s.events.count { it.editedAt != null }, asr.etaMillis?.plus(if (request.scope != RedoScope.TranscribeOnly) s.ranges.size * 15_000L else 0L), if (request.scope == RedoScope.TranscribeOnly) asr.costYuan else null)
    }

    // WHERE clauses keyed by table name; insertion order is kept.
    private fun selectors(s: RedoSelection, scope: RedoScope): Map<String, String> = buildMap {
        if (scope != RedoScope.TranscribeOnly) {
            put("memory_events", "id IN (${sqlIds(s.events.map { it.id })})")
            put("memory_items", "eventId IN (${sqlIds(s.events.map { it.id })})")
            put("skill_cards", cardWhere(s.ranges))
        }
        // Replacing the memory_items entry keeps its original position when the key was already
        // put above, so only its WHERE text widens to lines of the selected segments.
        put("memory_items", "eventId IN (${sqlIds(s.events.map { it.id })}) OR lineId IN (SELECT id FROM transcript_lines WHERE segmentId IN (${sqlIds(s.segments.map { it.segment.id })})) OR doneHintLineId IN (SELECT id FROM transcript_lines WHERE segmentId IN (${sqlIds(s.segments.map { it.segment.id })}))")
        put("transcript_lines", "segmentId IN (${sqlIds(s.segments.map { it.segment.id })}) OR eventId IN (${sqlIds(s.events.map { it.id })})")
        if (getTranscribes(scope)) put("segments", "id IN (${sqlIds(s.segments.map { it.segment.id })})")
    }
    private fun mergeSelectors(events: List<MemoryEventEntity>, lines: List<TranscriptLineEntity>, span: RedoRange): Map<String, String> = mapOf(
        "memory_events" to "id IN (${sqlIds(events.map { it.id })})",
        "memory_items" to "eventId IN (${sqlIds(events.map { it.id })})",
        "transcript_lines" to "id IN (${sqlIds(lines.map { it.id })})",
        "skill_cards" to cardWhere(listOf(span)),
    )
    /**
     * With no ranges this yields "0", which matches no rows. Otherwise overlap is half-open, and a
     * card without endAt counts as one unit long: for range 100..200, a card at 199 matches, one
     * at 200 does not.
     */
    private fun cardWhere(ranges: List<RedoRange>) = if (ranges.isEmpty()) "0" else "deletedAt IS NULL AND (${ranges.joinToString(" OR ") { "(at < ${it.end} AND COALESCE(endAt, at + 1) > ${it.start})" }})"
}
