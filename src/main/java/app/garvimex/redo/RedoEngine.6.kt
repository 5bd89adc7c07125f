package app.garvimex.redo

import androidx.room.withTransaction
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.skills.SkillCardRow
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

class RedoEngine internal constructor(
    private val db: CaptureDatabase,
    internal val dao: RedoDao,
    private val merge: suspend (List<MemoryEventEntity>, List<TranscriptLineEntity>, String) -> RedoDigest,
    private val regenerate: suspend (
        List<SkillCardRow>,
        List<Pair<MemoryEventEntity, List<Long>>>,
        List<TranscriptLineEntity>
    ) -> List<SkillCardRow>,
    internal val now: () -> Long,
) {

    /**
     * Merges the selected events into one: snapshots the affected rows, merges them with the
     * model, regenerates the skill cards of the merged span and commits the replacement.
     */
    private suspend fun runMerge(
        jobId: String,
        request: RedoRequest,
        checkpoint: () -> Unit,
        progress: suspend (String, Float) -> Unit,
    ) {
        var snapshot = dao.fullSnapshot()?.takeIf { it.jobId == jobId }
        // A snapshot already applied for this job means the commit finished, so a resumed job does
        // nothing more.
        if (snapshot == null || !snapshot.applied) {
            // Validate the selection from scratch (resume re-runs this)
            val selection = selectMerge(request)
            require(selection.events.size >= 2) { "至少选两件事才能合并" }
            require(maxGap(selection.events) < 1_800_000L) { "选中的事相隔太久，只能合并前后挨着的事" }
            require(selection.lines.isNotEmpty()) { "这些事没有可合并的原话" }
            val span = RedoRange(
                minOf(selection.events.minOf { it.startAt }, selection.lines.first().startAt),
                maxOf(selection.events.maxOf { it.endAt }, selection.lines.maxOf { it.endAt }),
            )
            val selectors = mergeSelectors(selection.events, selection.lines, span)
            // The snapshot is captured only once per job, so a resume keeps the original before
            // state.
            if (snapshot == null) {
                db.withTransaction {
                    checkpoint()
                    snapshot = captureSnapshot(jobId, selectors)
                }
            }
            val saved = snapshot!!
            val snapshotJson = JSONObject(saved.payload)
            val beforeIds = snapshotJson.getJSONObject("before").getJSONArray("memory_items")
                .let { array -> (0 until array.length()).map { array.getJSONObject(it).getLong("id") } }
            // Also cover the memory items recorded in the snapshot's before state.
            val expandedSelectors = selectors + ("memory_items" to
                "${selectors.getValue("memory_items")} OR id IN (${sqlIds(beforeIds)})")

            progress("合并中", 0.30f)
            val digest = merge(selection.events, selection.lines, request.llmPresetId)
            require(digest.events.size == 1) { "模型没能合成一条，请再试一次" }
            val written = digest.events.single()
            // Stop here if the job was cancelled during the model call, before anything is
            // written.
            checkpoint()
            currentCoroutineContext().ensureActive()
            val merged = written.first.copy(
                // The one merged event keeps the selection's starred state.
                starred = selection.events.any { it.starred },
                starredAt = if (selection.events.any { it.starred }) now() else null,
            )

            // Skill cards overlapping the merged span
            val cards = dao.cards().filter {
                // A card without endAt counts as the span at..at+1, so point cards still overlap.
                span.overlaps(it.at, it.endAt ?: (it.at + 1))
            }
            val scopedLines = db.transcribe()
                .exportSegments(dao.segments(span.start, span.end).map { it.id })
                .flatMap { it.lines }
                .distinctBy { it.id }
                .sortedBy { it.startAt }
            // Manual cards are not sent for regeneration, but the full overlapping list still goes
            // to the commit.
            val regenerated = regenerate(cards.filterNot { it.manual }, listOf(merged to written.second), scopedLines)
            checkpoint()
            currentCoroutineContext().ensureActive()

            commitReplace(
                snapshotJson,
                saved,
                expandedSelectors,
                beforeIds,
                selection.events,
                listOf(merged to written.second),
                { emptyList() },
                selection.lines,
                cards,
                regenerated,
                checkpoint,
                true,
            )
        }
    }
}
