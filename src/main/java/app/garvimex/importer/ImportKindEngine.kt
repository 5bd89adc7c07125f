/*
 * Carries imported recordings from finished transcription to a stored summary card and to-do
 * items, and lets callers change a record's kind or ask for regeneration. run, change and
 * regenerate each hold the same mutex, so their database work never interleaves within one engine.
 * Each record has a revision that regenerate bumps, and run checks it inside every transaction
 * before writing, so work begun on an older revision is dropped rather than saved. run takes a
 * record through speaker preparation, a claim as Summarizing, summary generation and a final
 * commit.
 */
package app.garvimex.importer

import androidx.room.withTransaction
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.MemoryItemEntity
import app.garvimex.digest.LlmException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * By default speaker preparation does nothing, the audio-idle wrapper runs its block at once, and
 * afterReady does nothing.
 */
class ImportKindEngine(
    private val db: CaptureDatabase,
    private val summary: ImportSummary,
    private val prepareSpeakers: suspend (ImportRecordRow) -> String? = { "" },
    private val audioIdle: suspend (suspend () -> Unit) -> Unit = { block -> block() },
    private val afterReady: suspend () -> Unit = {},
) {
    // Kotlin's Mutex is not reentrant, so the hooks, which run while it is held, must not call
    // run, change or regenerate on this engine or they would wait forever.
    private val gate = Mutex()
    private val dao = db.imports()

    suspend fun run() {
        gate.withLock {
            // The pending list is a snapshot, so each row is read again and one deleted in the
            // meantime is skipped.
            for (pending in dao.pending()) {
                var row = dao.get(pending.id) ?: continue
                val segments = dao.segments(row.id)
                // Queued or running segments mean transcription is still going, so the record is
                // left for a later run.
                if (segments.any { it.status in setOf("Pending", "Running") }) continue
                // Any status outside the four accepted end states counts as unfinished; with two
                // failed segments the error names 2, and it is written only when the record is not
                // already Failed, so repeated runs do not rewrite it.
                val unfinished = segments.filter {
                    it.status !in setOf("Done", "Empty", "SkippedPlayback", "SkippedEnv")
                }
                if (unfinished.isNotEmpty()) {
                    if (row.status != "Failed") dao.update(row.copy(
                        status = "Failed", error = "还有 ${unfinished.size} 段未转写成功，请先重试失败段"
                    ))
                    continue
                }
                // Every Done segment must have had its voiceprint processed before speakers are
                // prepared.
                if (segments.any { it.status == "Done" && it.voiceprintProcessedAt == null }) continue
                try {
                    audioIdle { prepareSpeakers(row) }
                    // Speakers count as prepared for this revision only; a newer request prepares them again.
                    db.withTransaction { dao.get(row.id)?.takeIf { it.revision == row.revision }?.let { dao.update(it.copy(speakersReady = true)) } }
                    // Reloading picks up the flag just written; nothing is summarized unless
                    // speakers are ready and a summary was requested.
                    row = dao.get(row.id) ?: continue
                    if (!row.speakersReady || !row.summaryRequested) continue

                    // These lines are the snapshot the summary is built from, and they are
                    // compared again at commit.
                    val lines = dao.lines(row.id)
                    // The claim succeeds only if the revision is unchanged; a row read at revision
                    // 3 but stored as 4 is skipped.
                    val claimed = db.withTransaction {
                        val latest = dao.get(row.id)
                        if (latest == null || latest.revision != row.revision) false
                        else { dao.update(latest.copy(status = "Summarizing")); true }
                    }
                    if (!claimed) continue

                    // Normal records get no generated result, so the commit deletes any old card
                    // and stores a null cardId.
                    val result = if (row.kind == "Normal") null else {
                        val todoLines = dao.todos(row.id)
                        summary.generate(row, lines, todoLines)
                    }
                    // Generation can be slow, so the revision is checked again, and a changed
                    // revision discards the result without writing.
                    db.withTransaction {
                        val latest = dao.get(row.id) ?: return@withTransaction
                        if (latest.revision != row.revision) return@withTransaction
                        // Speaker labels may change after the summary was generated; only the transcript itself counts.
                        val currentLines = dao.lines(row.id).map { it.copy(speakerPersonId = null, speakerName = null) }
                        val summarizedLines = lines.map { it.copy(speakerPersonId = null, speakerName = null) }
                        // A changed transcript throws the result away and puts the record back to
                        // Transcribing with the next revision, while summaryRequested stays set so
                        // a later run summarizes again.
                        if (currentLines != summarizedLines) {
                            dao.update(latest.copy(status = "Transcribing", revision = latest.revision + 1)); return@withTransaction
                        }
                        latest.cardId?.let { dao.deleteCard(it) }
                        val savedCardId = result?.card?.let { db.skills().save(it) }
                        // A candidate becomes a to-do only if its line exists and is spoken by
                        // "我", and only if no to-do already on that line matches it according to
                        // ImportTodoMerge.same.
                        result?.todos?.forEach { candidate ->
                            val line = dao.lines(row.id).firstOrNull { it.id == candidate.lineId && it.speakerName == "我" } ?: return@forEach
                            val todos = dao.todos(row.id)
                            if (todos.any { it.lineId == candidate.lineId && ImportTodoMerge.same(it.content, candidate.content) }) return@forEach
                            db.memory().insertItems(listOf(MemoryItemEntity(
                                0L, line.eventId, "待办", "我要做",
                                candidate.content, null, null, "我",
                                line.id, "Pending", System.currentTimeMillis(),
                            )))
                        }
                        ImportTodoMerge.merge(db, row.id)
                        // summaryRequested is cleared only here or on failure, which ends the work
                        // requested for this revision.
                        dao.update(latest.copy(status = "Done", cardId = savedCardId, summaryRequested = false))
                    }
                    // A failing follow-up hook does not fail the finished import.
                    try {
                        afterReady()
                    } catch (error: CancellationException) {
                        throw error
                    } catch (ignored: Exception) {
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (failure: Exception) {
                    // Cancellation is rethrown above so the coroutine stops; any other error from
                    // preparation, generation or the commit marks the record Failed.
                    markFailed(row, failure)
                }
            }
        }
    }

    // A failure from an older revision is ignored, so it never overwrites the state of a newer
    // request; the message comes from the LlmException type when there is one.
    private suspend fun markFailed(target: ImportRecordRow, failure: Exception) {
        db.withTransaction {
            val latest = dao.get(target.id) ?: return@withTransaction
            if (latest.revision != target.revision) return@withTransaction
            val message = (failure as? LlmException)?.type?.human ?: "纪要生成失败，请重试"
            dao.update(latest.copy(status = "Failed", error = message, summaryRequested = false))
        }
    }

    // Changing the kind neither bumps the revision nor requests a summary, so it only affects
    // later runs.
    suspend fun change(id: Long, kind: ImportKind) {
        gate.withLock {
            audioIdle {
                db.withTransaction {
                    val row = dao.get(id) ?: return@withTransaction
                    dao.update(row.copy(kind = kind.name))
                }
            }
        }
    }

    // Nothing happens when the stored error starts with that prefix; otherwise the old card is
    // deleted and the revision bumped so in-flight work is discarded, and run must prepare
    // speakers and summarize again.
    suspend fun regenerate(id: Long) {
        gate.withLock {
            db.withTransaction {
                val row = dao.get(id) ?: return@withTransaction
                if (row.error?.startsWith("原声已清理") == true) return@withTransaction
                row.cardId?.let { dao.deleteCard(it) }
                dao.update(row.copy(
                    status = "Transcribing", error = null, cardId = null, revision = row.revision + 1,
                    summaryRequested = true, speakersReady = false
                ))
            }
        }
    }
}
