package app.garvimex.redo

import androidx.room.withTransaction

import app.garvimex.data.CaptureDatabase
import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.digest.DigestRunner
import app.garvimex.skills.SkillCardRow
import app.garvimex.transcribe.AsrError
import app.garvimex.transcribe.AsrException
import app.garvimex.transcribe.AsrResult
import app.garvimex.transcribe.TranscribePolicy
import app.garvimex.transcribe.TranscribeSource

import java.io.File

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** Re-runs the transcription and digest pipeline on an old clock range and
 *  commits the replacement. ASR and model calls happen outside Room transactions. */
class RedoEngine(
    internal val db: CaptureDatabase,
    private val chooser: AsrChooser,
    private val recognize: suspend (SegmentEntity, TranscribeSource) -> AsrResult,
    private val digest: suspend (List<TranscriptLineEntity>, String) -> RedoDigest,
    private val identify: suspend (List<Long>) -> Unit,
    private val regenerate: suspend (
        incoming: List<SkillCardRow>,
        saved: List<Pair<MemoryEventEntity, List<Long>>>,
        transcript: List<TranscriptLineEntity>,
    ) -> List<SkillCardRow>,
    internal val now: () -> Long,
    internal val dao: RedoDao,
    internal val snapshots: RedoSnapshot,
) {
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
        var snapshot: RedoSnapshotRow? = dao.fullSnapshot()?.takeIf { it.jobId == id }
        // An applied snapshot of this job means the redo already went through;
        // re-running the same id is a no-op instead of stacking again.
        if (snapshot?.applied == true) return
        val selection = select(request)
        require(selection.ranges.isNotEmpty()) { "所选记录已不存在" }
        val scopes = selectors(selection, request.scope)
        // The snapshot begins only once per job id, so a resumed run keeps the first before-state
        // instead of capturing state it has already changed.
        if (snapshot == null) {
            db.withTransaction {
                checkpoint()
                snapshot = snapshots.begin(id, scopes)
            }
        }
        val payload = JSONObject(snapshot!!.payload)
        val before = payload.getJSONObject("before")
        val memoryIds = before.getJSONArray("memory_items").let { array ->
            (0 until array.length()).map { array.getJSONObject(it).getLong("id") }
        }
        val trackedSelectors = scopes.toMutableMap()
        // Memory items listed in the before-state stay tracked by id, so the after-state still
        // covers items the redo moves out of the selectors' ranges.
        trackedSelectors["memory_items"] = "${scopes.getValue("memory_items")} OR id IN (${memoryIds.sqlIds()})"

        suspend fun saveAfter(applied: Boolean = false) {
            snapshot = snapshots.saveAfter(snapshot!!, payload, trackedSelectors, applied)
        }

        if (request.scope.transcribes) {
            // Only segments whose audio file still exists are transcribed again.
            val sealed = selection.segments.filter { File(it.segment.path).isFile }
            require(sealed.isNotEmpty()) { "原声全部过期，请选择只重新整理" }
            try {
                sealed.forEachIndexed { index, row ->
                    checkpoint()
                    currentCoroutineContext().ensureActive()
                    // Transcription fills 0 to 0.65 of the bar. For the third of 4 segments that
                    // is 2 / 4 * 0.65 = 0.325.
                    progress("重新转写 ${index + 1}/${sealed.size} 段", index.toFloat() / sealed.size * 0.65f)
                    // The segment is read again because it may have changed or been deleted since
                    // selection.
                    val segment = db.transcribe().findSegment(row.segment.id)
                        ?: error("录音已删除，请重新选择")
                    try {
                        val source = request.asr ?: chooser.lastChoice.value
                        val result = recognize(segment, source)
                        currentCoroutineContext().ensureActive()
                        checkpoint()
                        // The refined segment and the after-state are written in one transaction,
                        // so the snapshot never lags behind the table.
                        db.withTransaction {
                            checkpoint()
                            dao.refineSegment(segment, row.lines, result)
                            saveAfter()
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: AsrException) {
                        db.withTransaction {
                            // A failure is recorded only if the tracked rows still match the saved
                            // after-state. Otherwise the run aborts rather than writing over
                            // another change.
                            check(snapshots.unchanged(payload.getJSONObject("after"))) { "记录已被修改，请重新重做" }
                            val attempts = segment.attempts + 1
                            val current = db.transcribe().findSegment(segment.id)
                            if (current != null) {
                                val transcribe = db.transcribe()
                                val status = if (e.type == AsrError.Audio) "Abandoned" else "Failed"
                                val reason = e.type.human
                                // The earliest failure time is kept across repeated failures.
                                val firstFailedAt = current.firstFailedAt ?: now()
                                val asrName = (request.asr ?: chooser.lastChoice.value).name
                                transcribe.update(
                                    current.copy(
                                        status = status,
                                        attempts = attempts,
                                        retryAt = TranscribePolicy.retryAt(e.type, attempts, now()),
                                        error = reason,
                                        firstFailedAt = firstFailedAt,
                                        audioSource = asrName,
                                        redone = true,
                                    )
                                )
                            }
                            saveAfter()
                        }
                        // After the failure is recorded, the rethrow ends the run, so later
                        // segments are not transcribed.
                        throw e
                    }
                }
            } catch (e: Throwable) {
                throw e
            }
            try {
                identify(sealed.map { it.segment.id })
            } finally {
                // The snapshot's after-state is saved even if identification fails or is cancelled.
                withContext(NonCancellable) {
                    db.withTransaction { saveAfter() }
                }
            }
        }

        checkpoint()
        currentCoroutineContext().ensureActive()
        // TranscribeOnly marks the snapshot applied here and skips digesting.
        if (request.scope == RedoScope.TranscribeOnly) {
            db.withTransaction {
                checkpoint()
                saveAfter(applied = true)
            }
            return
        }
        progress("重新整理", 0.7f)

        val useful = db.transcribe().exportSegments(selection.segments.map { it.segment.id })
            .flatMap { it.lines } + dao.eventLines(selection.events.map { it.id })
        // Segment lines and event lines can repeat, so they are deduplicated by id. Only lines
        // inside a selected range are kept, ordered by start.
        val lines = useful.distinctBy { it.id }
            .filter { line -> selection.ranges.any { it.overlaps(line.startAt, line.endAt) } }
            .sortedBy { it.startAt }
        require(lines.isNotEmpty()) { "这些时间段没有可整理的原话" }

        suspend fun digestWithRetry(batch: List<TranscriptLineEntity>): List<RedoDigest> {
            checkpoint()
            return listOf(digest(batch, request.scope.name))
        }

        // Digest in bounded batches per range; a line shared by ranges goes to the first one only.
        val seen = linkedSetOf<Long>()
        val batches = selection.ranges.flatMap { range ->
            DigestRunner.batches(lines.filter { range.overlaps(it.startAt, it.endAt) && seen.add(it.id) })
        }
        val digests = batches.flatMapIndexed { index, batch ->
            checkpoint()
            // Digesting fills 0.7 to 0.95. With 4 batches, index 2 reports 0.7 + 2 * 0.25 / 4 =
            // 0.825.
            if (batches.size > 1) progress("重新整理 ${index + 1}/${batches.size}", 0.7f + index * 0.25f / batches.size)
            digestWithRetry(batch)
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
        rebuilt = rebuilt.mapIndexed { index, pair ->
            pair.first.copy(
                starred = index in starredIndexes,
                starredAt = if (index in starredIndexes) now() else null,
            ) to pair.second
        }

        val existing = dao.cards().filter { card ->
            selection.ranges.any { it.overlaps(card.at, card.endAt ?: card.at + 1) }
        }
        // Manual cards are kept out of regeneration but still passed on as existing.
        val generated = regenerate(existing.filterNot { it.manual }, rebuilt, lines)
        checkpoint()
        currentCoroutineContext().ensureActive()
        commitReplace(
            payload,
            snapshot!!,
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
}
