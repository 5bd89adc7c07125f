/*
 * Re-runs transcription and digestion over the time ranges of chosen events or segments, or fuses
 * several chosen events into one, and replaces the affected rows. select and selectMerge turn a
 * request into ranges, events, segments and lines, and estimate uses the same selection to give
 * counts and an ETA. run and runMerge first capture a "before" snapshot inside a transaction and
 * call the model or ASR outside any transaction. Results are then written in transactions, and the
 * "after" capture is stored on the same row. That row carries the job id and an applied flag,
 * which lets a re-run with the same id resume or skip, and lets undo restore the before state.
 */
package app.garvimex.redo

import androidx.room.withTransaction
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.MemoryItemEntity
import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.digest.DigestRunner
import app.garvimex.digest.LlmError
import app.garvimex.digest.LlmException
import app.garvimex.digest.splitForRetry
import app.garvimex.skills.SkillCardRow
import app.garvimex.transcribe.AsrError
import app.garvimex.transcribe.AsrException
import app.garvimex.transcribe.AsrResult
import app.garvimex.transcribe.TranscribePolicy
import app.garvimex.transcribe.TranscribeSource
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Re-runs the transcription and digest pipeline on an old clock range and
 * commits the replacement. ASR and model calls happen outside Room transactions.
 *
 * Default merge ignores the existing memories and its string argument, digesting only the deltas
 * with an empty string; default regenerate yields no cards; default pauseMillis is 10 × 60,000 =
 * 600,000 ms.
 */
class RedoEngine(
    internal val db: CaptureDatabase,
    private val chooser: AsrChooser,
    private val recognize: suspend (SegmentEntity, TranscribeSource) -> AsrResult,
    private val digest: suspend (List<TranscriptLineEntity>, String?) -> RedoDigest,
    private val merge: suspend (List<MemoryEventEntity>, List<TranscriptLineEntity>, String?) -> RedoDigest = { _, deltas, _ -> digest(deltas, "") },
    private val identify: suspend (List<Long>) -> Unit = {},
    private val regenerate: suspend (
        prev: List<SkillCardRow>,
        memories: List<Pair<MemoryEventEntity, List<Long>>>,
        transcripts: List<TranscriptLineEntity>,
    ) -> List<SkillCardRow> = { _, _, _ -> emptyList() },
    internal val now: () -> Long = System::currentTimeMillis,
    private val pauseMillis: () -> Long = { 10 * 60_000L },
) {
    internal val dao = db.redoData()
    // Used to capture the rows that match a table-to-WHERE map, to check that a capture still
    // matches the table, and to delete or restore captured rows.
    internal val snapshots = RedoSnapshot(db)

    val state: MutableStateFlow<RedoExportState> = MutableStateFlow(RedoExportState.Idle)

    // For TranscribeOnly, ranges come from the requested segments and no events are returned.
    // Otherwise ranges come from the events and go through joinNearby. Events and segments are
    // then re-queried over every range, so rows that were not requested but fall in a range are
    // included too. Unknown event ids drop out through mapNotNull.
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
            // The requested event ids are passed so that a gap holding any other event keeps its
            // two ranges apart.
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
        return RedoSelection(ranges, emptyList(), segments)
    }

    // Joins a range into the previous one when the gap is within the pause and holds only selected events.
    private suspend fun joinNearby(
        ranges: List<RedoRange>,
        selected: Set<Long>,
    ): List<RedoRange> {
        // Each range is compared only with the last joined range, so ranges are expected in start
        // order. Example with the default 600,000 ms: [0, 1,000] and [500,000, 600,000] have a gap
        // of 499,000, so they join into [0, 600,000]. This happens when every event in the gap is
        // selected, and also when the gap has no events, because all() is true on an empty list.
        val pause = pauseMillis()
        val joined = mutableListOf<RedoRange>()
        ranges.forEach { range ->
            val last = joined.lastOrNull()
            if (
                last != null &&
                range.start - last.end <= pause &&
                dao.events(last.end, range.start).all { it.id in selected }
            ) {
                // max keeps the old end when the new range lies wholly inside the last one.
                joined[joined.lastIndex] = last.copy(end = max(last.end, range.end))
            } else {
                joined += range
            }
        }
        return joined
    }

    // Events are ordered by start. Lines are deduplicated and ordered by id, and the line query is
    // skipped when no requested event exists.
    suspend fun selectMerge(request: RedoRequest): MergeSelection {
        val events = request.eventIds.distinct().mapNotNull { db.memory().event(it) }.sortedBy { it.startAt }
        val lines = if (events.isEmpty()) emptyList() else dao.eventLines(events.map { it.id }).distinctBy { it.id }.sortedBy { it.id }
        return MergeSelection(events, lines)
    }
    // Gives the largest gap between each event's end and the next event's start. For [0,100],
    // [150,300] and [1000,1200] the gaps are 50 and 700, so the result is 700. Overlapping events
    // give negative gaps, and fewer than two events give 0.
    private fun maxGap(events: List<MemoryEventEntity>) = events.sortedBy { it.startAt }.zipWithNext { a, b -> b.startAt - a.endAt }.maxOrNull() ?: 0L

    suspend fun estimate(request: RedoRequest): RedoEstimate {
        if (request.scope == RedoScope.Merge) {
            val s = selectMerge(request)
            // A merge has no audio, so its ETA is a flat 15,000 ms and it reports the line count
            // and the largest gap.
            return RedoEstimate(s.events.size, 0, 0L, 0, 0, s.events.count { it.editedAt != null }, 15_000L, null, s.lines.size, maxGap(s.events), false)
        }
        val s = select(request)
        // Only segments whose audio file still exists count toward audio time. Missing files are
        // reported as the difference between all segments and these.
        val existing = s.segments.filter { File(it.segment.path).isFile }
        val audioMs = existing.sumOf { (it.segment.endAt - it.segment.startAt).coerceAtLeast(0L) }
        // The chosen ASR source falls back to the chooser's last choice, which is the same
        // fallback run uses.
        val asr = if (request.scope.transcribes) chooser.estimate(audioMs, request.asr ?: chooser.lastChoice.value) else AsrEstimate(0L, 0.0)
        // An event is counted as orphaned when no segment with an existing file overlaps it by
        // more than zero ms.
        val orphaned = s.events.count { e -> s.segments.none { x -> File(x.segment.path).isFile && overlap(e.startAt,e.endAt,x.segment.startAt,x.segment.endAt) > 0L } }
        // Non-transcribe-only scopes add 15,000 ms per range for digestion. For example, 3 ranges
        // and a 40,000 ms ASR ETA give 85,000. A null ASR ETA stays null, and cost is reported
        // only for TranscribeOnly.
        return RedoEstimate(s.events.size, s.segments.size, audioMs, orphaned, s.segments.size - existing.size, s.events.count { it.editedAt != null }, asr.etaMillis?.plus(if (request.scope != RedoScope.TranscribeOnly) s.ranges.size * 15_000L else 0L), if (request.scope == RedoScope.TranscribeOnly) asr.costYuan else null)
    }

    // WHERE clauses keyed by table name; insertion order is kept.
    private fun selectors(s: RedoSelection, scope: RedoScope): Map<String, String> = buildMap {
        if (scope != RedoScope.TranscribeOnly) {
            put("memory_events", "id IN (${sqlIds(s.events.map { it.id })})")
            put("memory_items", "eventId IN (${sqlIds(s.events.map { it.id })})")
            put("skill_cards", cardWhere(s.ranges))
        }
        // This second put replaces the memory_items value set above while keeping its original
        // position. Items therefore also match when their lineId or doneHintLineId points at a
        // line of a selected segment.
        put("memory_items", "eventId IN (${sqlIds(s.events.map { it.id })}) OR lineId IN (SELECT id FROM transcript_lines WHERE segmentId IN (${sqlIds(s.segments.map { it.segment.id })})) OR doneHintLineId IN (SELECT id FROM transcript_lines WHERE segmentId IN (${sqlIds(s.segments.map { it.segment.id })}))")
        put("transcript_lines", "segmentId IN (${sqlIds(s.segments.map { it.segment.id })}) OR eventId IN (${sqlIds(s.events.map { it.id })})")
        // The segments table is captured and tracked only when the scope re-transcribes.
        if (scope.transcribes) put("segments", "id IN (${sqlIds(s.segments.map { it.segment.id })})")
    }
    // Unlike selectors, lines here are tracked by exact id, and cards are tracked over the single
    // merged span.
    private fun mergeSelectors(events: List<MemoryEventEntity>, lines: List<TranscriptLineEntity>, span: RedoRange): Map<String, String> = mapOf(
        "memory_events" to "id IN (${sqlIds(events.map { it.id })})",
        "memory_items" to "eventId IN (${sqlIds(events.map { it.id })})",
        "transcript_lines" to "id IN (${sqlIds(lines.map { it.id })})",
        "skill_cards" to cardWhere(listOf(span)),
    )
    // With no ranges the clause is "0", which matches no row. A card without endAt counts as [at,
    // at+1). For range [100,200], a card at 199 with no endAt matches (199 < 200 and 200 > 100),
    // but one at 200 does not.
    private fun cardWhere(ranges: List<RedoRange>) = if (ranges.isEmpty()) "0" else "deletedAt IS NULL AND (${ranges.joinToString(" OR ") { "(at < ${it.end} AND COALESCE(endAt, at + 1) > ${it.start})" }})"

    suspend fun run(
        id: String,
        request: RedoRequest,
        checkpoint: () -> Unit,
        progress: suspend (phase: String, percent: Float) -> Unit,
    ) {
        if (request.scope == RedoScope.Merge) {
            runMerge(id, request, checkpoint, progress)
            return
        }
        // A mutable holder lets the helpers run inside transaction lambdas and replace the current
        // snapshot row.
        val snapshot = Ref.ObjectRef<RedoSnapshotRow>()
        // A stored snapshot from a different job is treated as absent.
        snapshot.element = dao.fullSnapshot()?.takeIf { it.jobId == id }
        // An applied snapshot of this job means the redo already went through;
        // re-running the same id is a no-op instead of stacking again.
        if (snapshot.element?.applied == true) return
        val selection = select(request)
        require(selection.ranges.isNotEmpty()) { "所选记录已不存在" }
        val scopes = selectors(selection, request.scope)
        // The before state is captured only on the first attempt. A resumed job reuses the stored
        // capture, so the before state stays the one from before any change.
        if (snapshot.element == null) {
            db.withTransaction { captureRedoSnapshot(checkpoint, this@RedoEngine, scopes, snapshot, id) }
        }
        val payload = JSONObject(snapshot.element.payload)
        val before = payload.getJSONObject("before")
        val memoryIds = before.getJSONArray("memory_items").let { array ->
            (0 until array.length()).map { array.getJSONObject(it).getLong("id") }
        }
        val trackedSelectors = scopes.toMutableMap()
        // Items present in the before capture stay tracked even after their event or line links
        // change.
        trackedSelectors["memory_items"] = "${scopes.getValue("memory_items")} OR id IN (${memoryIds.sqlIds()})"

        suspend fun saveAfter(applied: Boolean = false) {
            snapshot.element = this@RedoEngine.saveAfter(payload, trackedSelectors, snapshot.element, applied)
        }

        if (request.scope.transcribes) {
            // Segments whose audio file is gone are skipped, and at least one must remain.
            val sealed = selection.segments.filter { File(it.segment.path).isFile }
            require(sealed.isNotEmpty()) { "原声全部过期，请选择只重新整理" }
            try {
                sealed.forEachIndexed { index, row ->
                    checkpoint()
                    currentCoroutineContext().ensureActive()
                    // Transcription fills 0 to 0.65 of the progress bar. With 4 segments, index 2
                    // reports 0.325.
                    progress("重新转写 ${index + 1}/${sealed.size} 段", index.toFloat() / sealed.size * 0.65f)
                    // The segment is re-read because it can be deleted between selection and this
                    // step.
                    val segment = db.transcribe().findSegment(row.segment.id)
                        ?: error("录音已删除，请重新选择")
                    try {
                        val source = request.asr ?: chooser.lastChoice.value
                        // Recognition runs outside any transaction. Each result is applied in its
                        // own transaction, so segments finished earlier stay committed if a later
                        // one fails.
                        val result = recognize(segment, source)
                        currentCoroutineContext().ensureActive()
                        checkpoint()
                        db.withTransaction {
                            applyRedoResult(checkpoint, this@RedoEngine, payload, segment, result, row, trackedSelectors, snapshot)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: AsrException) {
                        db.withTransaction {
                            // The failure is recorded only when the tracked rows still match the
                            // stored after capture. Otherwise the transaction aborts with this
                            // error.
                            check(snapshots.unchanged(payload.getJSONObject("after"))) { "记录已被修改，请重新重做" }
                            // attempts is based on the segment read before recognition, not on the
                            // re-read row.
                            val attempts = segment.attempts + 1
                            val current = db.transcribe().findSegment(segment.id)
                            if (current != null) {
                                val transcribe = db.transcribe()
                                // Audio errors abandon the segment, and every other ASR error
                                // marks it Failed with a retry time from TranscribePolicy. The
                                // first failure time is kept if one is already set.
                                val status = if (e.type == AsrError.Audio) "Abandoned" else "Failed"
                                val reason = e.type.human
                                val firstFailedAt = current.firstFailedAt ?: now()
                                val asrName = (request.asr ?: chooser.lastChoice.value).name
                                transcribe.update(
                                    current.copy(
                                        status = status,
                                        attempts = attempts,
                                        nextRetryAt = TranscribePolicy.retryAt(e.type, attempts, now()),
                                        error = reason,
                                        firstFailedAt = firstFailedAt,
                                        asrSource = asrName,
                                        redoPending = true,
                                    )
                                )
                            }
                            saveAfter()
                        }
                        throw e
                    }
                }
            } catch (e: Throwable) {
                throw e
            }
            try {
                // Identification runs once, after every sealed segment has been recognized.
                identify(sealed.map { it.segment.id })
            } finally {
                // The snapshot's after-state is saved even if identification fails or is cancelled.
                withContext(NonCancellable) {
                    db.withTransaction { saveUnchangedRedo(this@RedoEngine, payload, trackedSelectors, snapshot) }
                }
            }
        }

        checkpoint()
        currentCoroutineContext().ensureActive()
        if (request.scope == RedoScope.TranscribeOnly) {
            // For TranscribeOnly the job ends after the after state is saved. runSaveAfterStep
            // returns a step that is invoked at once inside the transaction.
            db.withTransaction { runSaveAfterStep(checkpoint, payload, trackedSelectors, snapshot)() }
            return
        }
        progress("重新整理", 0.7f)

        // Lines come from both the selected segments and the selected events. They are
        // deduplicated, limited to lines that overlap a range, and ordered by start.
        val useful = db.transcribe().exportSegments(selection.segments.map { it.segment.id })
            .flatMap { it.lines } + dao.eventLines(selection.events.map { it.id })
        val lines = useful.distinctBy { it.id }
            .filter { line -> selection.ranges.any { it.overlaps(line.startAt, line.endAt) } }
            .sortedBy { it.startAt }
        require(lines.isNotEmpty()) { "这些时间段没有可整理的原话" }

        // Digest in bounded batches per range; a line shared by ranges goes to the first one only.
        val seen = linkedSetOf<Long>()
        // The overlap test runs before seen.add, so a line is claimed only by the first range it
        // overlaps, and later ranges skip it.
        val batches = selection.ranges.flatMap { range ->
            DigestRunner.batches(lines.filter { range.overlaps(it.startAt, it.endAt) && seen.add(it.id) })
        }
        val digests = batches.flatMapIndexed { index, batch ->
            checkpoint()
            // Digestion fills 0.7 to 0.95 of the progress bar. With 4 batches, index 2 reports
            // 0.825. A single batch reports no extra step.
            if (batches.size > 1) progress("重新整理 ${index + 1}/${batches.size}", 0.7f + index * 0.25f / batches.size)
            // One batch can yield several digests when it is split after a format error.
            digestWithRetry(checkpoint, request, batch)
        }
        var rebuilt = digests.flatMap { it.events }
        // Each starred old event passes its star to the new event it overlaps most, if any.
        val starredIndexes = selection.events.filter { it.starred }.mapNotNull { event ->
            rebuilt.indices.maxByOrNull {
                overlap(event.startAt, event.endAt, rebuilt[it].first.startAt, rebuilt[it].first.endAt)
            }?.takeIf {
                overlap(event.startAt, event.endAt, rebuilt[it].first.startAt, rebuilt[it].first.endAt) > 0L
            }
        }.toSet()
        // Every rebuilt event that was not picked is unstarred, and picked events get the current
        // time as starredAt.
        rebuilt = rebuilt.mapIndexed { index, pair ->
            pair.first.copy(
                starred = index in starredIndexes,
                starredAt = if (index in starredIndexes) now() else null,
            ) to pair.second
        }

        // The card overlap test matches cardWhere, with a missing endAt treated as at + 1.
        val existing = dao.cards().filter { card ->
            selection.ranges.any { it.overlaps(card.at, card.endAt ?: card.at + 1) }
        }
        // Manual cards are kept out of regeneration but are still passed to commitReplace as
        // existing cards.
        val generated = regenerate(existing.filterNot { it.manual }, rebuilt, lines)
        checkpoint()
        currentCoroutineContext().ensureActive()
        commitReplace(
            payload,
            snapshot.element,
            trackedSelectors,
            memoryIds,
            selection.events,
            rebuilt,
            { ids ->
                var offset = 0
                digests.flatMap { part ->
                    val items = part.items(ids.subList(offset, offset + part.events.size))
                    offset += part.events.size
                    items
                }
            },
            lines,
            existing,
            generated,
            checkpoint,
        )
    }

    /** Stores the "after" capture in the record JSON and writes it back onto the snapshot row. */
    internal suspend fun saveAfter(obj: JSONObject, activePresets: Map<String, String>, row: RedoSnapshotRow?, held: Boolean = false): RedoSnapshotRow {
        obj.put("after", snapshots.capture(activePresets))
        // Requires a non-null row; only payload and applied change.
        return row!!.copy(payload = obj.toString(), applied = held).also { dao.snapshot(it) }
    }

    /** Digests the lines; on a format error, splits them in two and digests each half on its own. */
    private suspend fun digestWithRetry(
        onProgress: () -> Unit,
        request: RedoRequest,
        lines: List<TranscriptLineEntity>
    ): List<RedoDigest> {
        onProgress(); coroutineContext.ensureActive()
        try { return listOf(digest(lines, request.llmPresetId)) }
        catch (e: LlmException) {
            if (e.type != LlmError.Format) throw e
            val halves = splitForRetry(lines) ?: throw e
            val lo = digestWithRetry(onProgress, request, halves.first)
            val hi = digestWithRetry(onProgress, request, halves.second)
            return lo + hi
        }
    }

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
        // A snapshot of this job that is already applied skips the whole merge, so a re-run does
        // nothing.
        var snapshot = dao.fullSnapshot()?.takeIf { it.jobId == jobId }
        if (snapshot == null || !snapshot.applied) {
            // Validate the selection from scratch (resume re-runs this)
            val selection = selectMerge(request)
            require(selection.events.size >= 2) { "至少选两件事才能合并" }
            // The selected events must be at least two, the largest gap must be below
            // MERGE_MAX_GAP_MS, and there must be at least one line.
            require(maxGap(selection.events) < MERGE_MAX_GAP_MS) { "选中的事相隔太久，只能合并前后挨着的事" }
            require(selection.lines.isNotEmpty()) { "这些事没有可合并的原话" }
            // The span covers both events and lines. Events over 1000–5000 and lines over 900–5200
            // give 900–5200.
            val span = RedoRange(
                minOf(selection.events.minOf { it.startAt }, selection.lines.minOf { it.startAt }),
                maxOf(selection.events.maxOf { it.endAt }, selection.lines.maxOf { it.endAt }),
            )
            val selectors = mergeSelectors(selection.events, selection.lines, span)
            if (snapshot == null) {
                val captured = Ref.ObjectRef<RedoSnapshotRow?>()
                db.withTransaction { runMergeSnapshot(checkpoint, selectors, captured, jobId)() }
                snapshot = captured.element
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
            // The model must return exactly one event, and any other count fails the job so it can
            // be tried again.
            require(digest.events.size == 1) { "模型没能合成一条，请再试一次" }
            val written = digest.events.single()
            checkpoint()
            currentCoroutineContext().ensureActive()
            // The merged event is starred if any selected event was starred.
            val merged = written.first.copy(
                // The one merged event keeps the selection's starred state.
                starred = selection.events.any { it.starred },
                starredAt = if (selection.events.any { it.starred }) now() else null,
            )

            // Skill cards overlapping the merged span
            val cards = dao.cards().filter {
                span.overlaps(it.at, it.endAt ?: (it.at + 1))
            }
            // Regeneration sees every line of the segments over the span, not only the lines
            // linked to the selected events.
            val scopedLines = db.transcribe()
                .exportSegments(dao.segments(span.start, span.end).map { it.id })
                .flatMap { it.lines }
                .distinctBy { it.id }
                .sortedBy { it.startAt }
            val regenerated = regenerate(cards.filterNot { it.manual }, listOf(merged to written.second), scopedLines)
            checkpoint()
            currentCoroutineContext().ensureActive()

            // A merge creates no new items from the digest, and keepAllItems is set.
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

    private suspend fun commitReplace(
        payload: JSONObject,
        snapshotRow: RedoSnapshotRow,
        trackedSelectors: Map<String, String>,
        originalItems: List<Long>,
        oldEvents: List<MemoryEventEntity>,
        newEvents: List<Pair<MemoryEventEntity, List<Long>>>,
        itemsFor: (List<Long>) -> List<MemoryItemEntity>,
        participatingLines: List<TranscriptLineEntity>,
        cards: List<SkillCardRow>,
        newCards: List<SkillCardRow>,
        checkpoint: () -> Unit,
        keepAllItems: Boolean = false,
    ) {
        val oldEventIds = oldEvents.map { it.id }
        // All deletes and inserts of the replacement run in one transaction, so they commit or
        // roll back together.
        db.withTransaction {
            commitReplaceBlock(checkpoint, payload, oldEventIds, keepAllItems, newEvents, itemsFor, participatingLines, cards, newCards, trackedSelectors, originalItems, snapshotRow, oldEvents)
        }
    }

    // Only the latest snapshot can be undone, and only when it belongs to this job and is less
    // than 86,400,000 ms (one day) old. If the tracked rows changed after the redo, undo refuses.
    // Otherwise it deletes the after rows, restores the before rows and clears the snapshot, all
    // in one transaction. Cancellation is rethrown, and any other exception becomes a failed
    // Result.
    suspend fun undo(id: String): Result<Unit> = try {
        db.withTransaction {
            val row = dao.fullSnapshot() ?: error("撤销快照已失效")
            if (row.jobId != id || now() - row.at >= 24 * 60 * 60 * 1000L) error("只能撤销一天内最近一次重做")
            val doc = JSONObject(row.payload)
            val after = doc.getJSONObject("after")
            val before = doc.getJSONObject("before")
            if (!snapshots.unchanged(after)) error("记录在重做后又有变化，无法安全撤销")
            snapshots.delete(after)
            snapshots.restore(before)
            dao.clear()
        }
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
