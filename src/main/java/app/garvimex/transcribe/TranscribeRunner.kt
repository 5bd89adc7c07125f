/*
 * Runs the background transcription pipeline: it takes due segments from the DAO, sends their
 * audio to the recognition provider, and stores transcript lines, failures and attempt rows. A
 * single mutex, gate, lets only one of run, recoverOnStartup, withIdleAudio or test hold the
 * pipeline at a time. run follows a fixed order: it recovers interrupted segments, cleans up
 * audio, checks readiness, then works through candidates in batches of one or two through
 * transcribeSegment. Its finally block then clears shared PCM, ends the batch, resets progress,
 * releases the gate and calls afterRound. Imported audio is deleted three days after its file was
 * last modified.
 */
package app.garvimex.transcribe

import app.garvimex.data.AsrAttemptEntity
import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscribeDao
import app.garvimex.data.TranscriptLineEntity
import java.io.File
import java.time.LocalDate
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Every behaviour hook is a constructor lambda, and most default to a no-op or true. identity
 * defaults to key. sourceKey and sourceNetwork default to key() and networkAllowed(), so a caller
 * that passes only key and networkAllowed gets the same values for every source.
 */
class TranscribeRunner(
    internal val dao: TranscribeDao,
    internal val provider: AsrProvider,
    private val key: () -> String?,
    internal val updateState: (nowMs: Long, state: String?) -> Unit = { _, _ -> },
    private val networkAllowed: () -> Boolean = { true },
    internal val now: () -> Long = System::currentTimeMillis,
    internal val today: () -> String = { LocalDate.now().toString() },
    private val gate: Mutex = Mutex(),
    private val deferAudioCleanup: Boolean = false,
    internal val updateProgress: (total: Int, done: Int) -> Unit = { _, _ -> },
    private val identity: () -> String? = key,
    private val ready: () -> Boolean = { true },
    private val beforeTranscribe: suspend (SegmentEntity) -> Boolean = { true },
    private val afterImport: suspend () -> Unit = {},
    private val afterRound: () -> Unit = {},
    private val sourceReady: (TranscribeSource) -> Boolean = { true },
    private val sourceKey: (TranscribeSource) -> String? = { key() },
    private val sourceNetwork: (TranscribeSource) -> Boolean = { networkAllowed() },
    internal val recordTiming: (String) -> Unit = { _ -> },
    private val separateSpeakers: (Long) -> Boolean = { true },
    internal val defaultSource: () -> TranscribeSource = { TranscribeSource.Doubao },
    private val beginBatch: () -> Unit = {},
    private val endBatch: () -> Unit = {},
    private val sharedPcm: SharedPcmFiles? = null,
    private val afterSegment: suspend (SegmentEntity) -> Unit = {},
    private val recordSpeed: (TranscribeSource, elapsedMs: Long, pcmBytes: Long) -> Unit = { _, _, _ -> },
) {

    /** Runs [block] while holding [gate]. */
    suspend fun withIdleAudio(block: suspend () -> Unit) =
        gate.withLock { block() }

    /** Recovers interrupted segments and cleans up imported audio under [gate];
     *  does nothing if [gate] is already held. */
    suspend fun recoverOnStartup() {
        // tryLock returns immediately, so startup recovery is skipped rather than queued when a
        // round or test already holds the gate.
        if (!gate.tryLock()) return
        try {
            val ts = now()
            dao.recoverInterrupted(ts)
            cleanupImportedAudio(dao, ts)
        }
        finally { gate.unlock() }
    }

    // Continue moves to the next batch. Stop ends run with false. Retry ends run with true, so the
    // remaining candidates wait for a later run.
    internal enum class RoundDecision { Continue, Stop, Retry }

    /**
     * 转写后台流水线主循环。[gate] 已被占用时直接返回 false；否则逐批处理待转写段，
     * 遇到 Stop 返回 false，遇到 Retry 返回 true，全部处理完后返回是否还有待重试的段。
     */
    suspend fun run(): Boolean {
        if (!gate.tryLock()) return false
        // Set when any segment returns Continue, including segments skipped as not ready or
        // already claimed. It is read only after the gate is released.
        var afterRoundRan = false
        try {
            beginBatch()
            dao.recoverInterrupted(now())
            // With deferAudioCleanup, only imported audio is cleaned here and files of expired
            // segments are left alone.
            if (!deferAudioCleanup) {
                cleanup()
            } else {
                cleanupImportedAudio(dao, now())
            }

            val t0 = now()
            // The identity is read once per run, so every default-source segment in the round uses
            // the same credential. An exception from identity falls back to the default instead of
            // aborting the run.
            val runIdentity = runCatching { identity() }.getOrDefault("")
            // 未就绪时，只要候选里有带 ASR 来源的段仍可继续
            if (!ready() && dao.candidates(now()).none { it.asrSource != null }) {
                updateState(t0, "转写未就绪，请配置服务或下载本地模型")
                return false
            }
            updateState(t0, null)

            // The candidate list is fetched once. Segments that become due during the round wait
            // for the next run.
            val candidates = dao.candidates(now())
            var done = 0
            // The async blocks of one batch may run at the same time, so the shared done counter
            // and afterRoundRan are each updated under their own lock.
            val progressLock = Mutex()
            val stateLock = Mutex()
            updateProgress(candidates.size, done)
            var i = 0
            while (i < candidates.size) {
                coroutineContext.ensureActive()
                val entity = candidates[i]
                // 云端并发上限为 2 时，相邻两条云端段同批并行
                val step = if (isDoubaoSource(entity) && DoubaoConcurrency.global.limit == 2) {
                    if (i + 1 < candidates.size && isDoubaoSource(candidates[i + 1])) 2 else 1
                } else {
                    1
                }
                val batch = candidates.subList(i, i + step)
                // coroutineScope waits for every segment in the batch. If one throws, its sibling
                // is cancelled and the exception reaches the finally block.
                val decisions = coroutineScope {
                    batch.map { segment ->
                        async {
                            val decision = transcribeSegment(segment, t0, runIdentity)
                            stateLock.withLock {
                                if (decision == RoundDecision.Continue) afterRoundRan = true
                            }
                            progressLock.withLock {
                                updateProgress(candidates.size, ++done)
                            }
                            decision
                        }
                    }.awaitAll()
                }
                // Stop is checked before Retry, so a batch that yields both ends the run with
                // false.
                if (RoundDecision.Stop in decisions) return false
                if (RoundDecision.Retry in decisions) return true
                i += step
            }

            return dao.earliestRetry() != null
        } finally {
            // The nested try makes sure the gate is unlocked even if clear, endBatch or
            // updateProgress throws.
            try {
                sharedPcm?.clear()
                endBatch()
                updateProgress(0, 0)
            } finally {
                gate.unlock()
                // afterRound is called only after the gate is released, so a new run started from
                // it will not fail its tryLock against this one.
                if (afterRoundRan) afterRound()
            }
        }
    }

    /**
     * One segment of a round. A source that is not ready leaves the segment for later; one with
     * no usable network stops the round. Otherwise the segment is claimed, [beforeTranscribe] may
     * take it out of the queue, and its audio is recognized with its source's key (the run's
     * [identity] for segments of the default source). The lines replace the old ones; a failure
     * is recorded with its retry time. An attempt row and a timing line are written either way.
     */
    private suspend fun transcribeSegment(candidate: SegmentEntity, started: Long, identity: String?): RoundDecision {
        val source = candidate.asrSource?.let(TranscribeSource::valueOf) ?: defaultSource()
        if (!sourceReady(source)) return RoundDecision.Continue
        if (!sourceNetwork(source)) {
            updateState(started, AsrError.Network.human)
            return RoundDecision.Stop
        }
        // claim returns the number of rows it changed. 0 means the segment is no longer claimable,
        // and it is skipped without an attempt row.
        if (dao.claim(candidate.id) == 0) return RoundDecision.Continue
        // The segment is reloaded after the claim, so later steps use its stored state rather than
        // the candidate snapshot.
        val segment = dao.findSegment(candidate.id) ?: return RoundDecision.Continue
        if (!beforeTranscribe(segment)) return RoundDecision.Continue
        val file = File(segment.path)
        // An end before the start is clamped to a duration of 0.
        val duration = (segment.endAt - segment.startAt).coerceAtLeast(0)
        val timings = SegmentTimings(segment.id, source, duration)
        // Segments with no stored source use the run identity. Segments with an explicit source
        // use that source's key. A missing key becomes an empty credential.
        val credential = (if (candidate.asrSource == null) identity else sourceKey(source)).orEmpty()
        val began = now()
        // Filled by reserveSegmentAudio and stored as the attempt's sentMillis. It stays 0 when
        // audio is never reserved, as for Local.
        val sent = Ref.LongRef()
        var error: AsrError? = null
        var logId: String? = null
        try {
            val audio = AsrAudio(
                file, file.extension, duration, segment.separateSpeakers ?: separateSpeakers(segment.startAt),
                sharedPcm?.find(file), segment.speakerCount,
            )
            // Cloud sources book the audio just before it is sent.
            val beforeAudio: suspend () -> Unit = {
                if (source != TranscribeSource.Local) reserveSegmentAudio(this, segment, sent)
            }
            // timings is added to the coroutine context for the recognition call. A
            // ConfiguredAsrProvider is also given the source, while other providers get only the
            // audio and credential.
            val result = withContext(timings) {
                (provider as? ConfiguredAsrProvider)?.recognize(source, audio, credential, beforeAudio)
                    ?: provider.recognize(audio, credential, beforeAudio)
            }
            logId = TranscribePolicy.safeLogId(result.logId, credential)
            // The outcome doubles as the stored segment status: Empty when no sentences came back,
            // otherwise Done.
            timings.outcome = if (result.sentences.isEmpty()) "Empty" else "Done"
            dao.complete(
                segment.copy(
                    status = timings.outcome, completedAt = now(), error = null, nextRetryAt = null, logId = logId,
                ),
                result.sentences.map {
                    // Sentence times are relative to the segment. Example: startAt 10_000 with
                    // startMillis 1_500 gives a line starting at 11_500.
                    TranscriptLineEntity(
                        segmentId = segment.id, startAt = segment.startAt + it.startMillis,
                        endAt = segment.startAt + it.endMillis, text = it.text, speakerTag = it.speakerTag,
                        originalText = it.originalText,
                    )
                },
            )
            // 16 kHz 16-bit PCM is 32 bytes a millisecond.
            recordSpeed(source, now() - began, duration * 32)
            // Called only after a successful complete. By the same 32-bytes-per-millisecond rule,
            // 60_000 ms is counted as 1_920_000 bytes.
            afterSegment(segment)
            return RoundDecision.Continue
        } catch (cancelled: CancellationException) {
            // error is set so that the finally block records the attempt as Failed with
            // Interrupted. The exception is then rethrown so cancellation still propagates.
            error = AsrError.Interrupted
            throw cancelled
        } catch (e: Exception) {
            // Anything that is not an AsrException is a local failure, recorded as Storage.
            val failure = e as? AsrException ?: AsrException(AsrError.Storage)
            error = failure.type
            logId = TranscribePolicy.safeLogId(failure.logId, credential)
            // The attempt count is passed unchanged, and the failure is neither abandoned nor
            // quiet.
            recordFailedSegment(
                segment, started, e, failure.type, "Failed", abandoned = false, quiet = false,
                failedAt = now(), attempts = segment.attempts, logId = logId, reason = failure.detail,
            )
            // concurrencyLimited is checked first, so a limited failure returns Retry even when
            // its type is a round stopper.
            return when {
                failure.concurrencyLimited -> RoundDecision.Retry
                failure.type in TranscribePolicy.ROUND_STOPPERS -> RoundDecision.Stop
                else -> RoundDecision.Continue
            }
        } finally {
            // The attempt row and the timing line are written even when the run is cancelled.
            withContext(NonCancellable) {
                if (error != null) timings.outcome = "Failed"
                // Each segment that got past the claim and reload gets exactly one attempt row: on
                // success, failure or cancellation.
                dao.attempt(
                    AsrAttemptEntity(
                        segmentId = segment.id, at = began, result = timings.outcome, errorType = error?.name,
                        elapsedMillis = (now() - began).coerceAtLeast(0), sentMillis = sent.element, logId = logId,
                    ),
                )
                recordTiming(timings.line())
            }
        }
    }

    /** A segment of [runBatch]: one at a time under [heavy], counted in [done] when finished. */
    internal suspend fun process(
        started: Long,
        configuration: String,
        heavy: Mutex,
        producedLines: Ref.BooleanRef,
        progress: Mutex,
        candidates: List<SegmentEntity>,
        done: Ref.IntRef,
        candidate: SegmentEntity,
    ): RoundDecision {
        // The heavy lock makes segments run one at a time even when process is called
        // concurrently. Progress is counted under a separate lock.
        val decision = heavy.withLock { transcribeSegment(candidate, started, configuration) }
        if (decision == RoundDecision.Continue) producedLines.element = true
        progress.withLock { updateProgress(candidates.size, ++done.element) }
        return decision
    }

    // Uses the same source rule as transcribeSegment: a stored source name, otherwise the default
    // source.
    private fun isDoubaoSource(entity: SegmentEntity): Boolean =
        (entity.asrSource?.let(TranscribeSource::valueOf) ?: defaultSource()) == TranscribeSource.Doubao

    private suspend fun cleanup() {
        val current = now()
        cleanupImportedAudio(dao, current)
        // Segments that expired more than a day ago are candidates for file deletion.
        dao.expired(current - 24L * 60 * 60_000).forEach {
            if (TranscribePolicy.canDelete(it.status, it.completedAt, current)) File(it.path).delete()
        }
    }


    // Holds the gate, so a test waits for a running round to finish and blocks new rounds until it
    // ends.
    suspend fun test(audio: AsrAudio, credential: String): Result<String> = gate.withLock {
        val started = now()
        // Filled by reserveTestAudio and written as sentMillis of a test attempt row.
        val minutes = Ref.LongRef()
        // Stays Failed if recognize throws before a response arrives.
        var outcome = "Failed"
        var errorCode: AsrError? = null
        var pipelineLog: String? = null
        try {
            val response = provider.recognize(audio, credential) { reserveTestAudio(this, audio, minutes) }
            outcome = if (response.sentences.isEmpty()) "Empty" else "Done"
            pipelineLog = TranscribePolicy.safeLogId(response.logId, credential)
            var text = response.sentences.joinToString("") { it.text }
            // Mask the credential and each of its dash-separated parts in the recognized text.
            for (part in (listOf(credential) + credential.split('-')).filter { it.isNotEmpty() }) {
                text = text.replace(part, "[已隐藏]", ignoreCase = true)
            }
            // At most 120 characters are returned. Blank text is replaced with a placeholder.
            Result.success("可用，识别出：" + text.take(120).ifBlank { "（没有文字）" })
        } catch (e: Exception) {
            // The catch also receives CancellationException. It is classified as Interrupted and
            // its log id is taken before the rethrow, so the finally block still records it.
            errorCode = if (e is CancellationException) AsrError.Interrupted
            else (e as? AsrException)?.type ?: AsrError.Storage
            pipelineLog = TranscribePolicy.safeLogId((e as? AsrException)?.logId, credential)
            if (e is CancellationException) throw e
            Result.failure(
                AsrException(errorCode, detail = (e as? AsrException)?.detail ?: errorCode.human)
            )
        } finally {
            // NonCancellable lets the test attempt be written even after cancellation. A null
            // segmentId separates test attempts from segment attempts.
            withContext(NonCancellable) {
                dao.attempt(
                    AsrAttemptEntity(
                        segmentId = null,
                        at = started,
                        result = outcome,
                        errorType = errorCode?.name,
                        elapsedMillis = (now() - started).coerceAtLeast(0),
                        sentMillis = minutes.element,
                        logId = pipelineLog
                    )
                )
            }
        }
    }
}

/** Imported audio is kept three days after its import. */
private const val IMPORTED_AUDIO_MILLIS = 3 * 24 * 60 * 60_000L

/**
 * Deletes imported audio older than three days (the copy's age). A segment that was still waiting
 * for transcription becomes a failure without retry, which the failure refresh then abandons.
 */
internal suspend fun cleanupImportedAudio(dao: TranscribeDao, now: Long) {
    for (segment in dao.importedAudio()) {
        val file = File(segment.path)
        // Skips paths that are no longer files and files modified less than 259_200_000 ms ago.
        if (!file.isFile || now - file.lastModified() < IMPORTED_AUDIO_MILLIS) continue
        file.delete()
        // Only Pending or Failed segments are marked failed with no retry time. A segment with any
        // other status keeps it even though its file is gone.
        if (segment.status == "Pending" || segment.status == "Failed") {
            dao.update(segment.copy(status = "Failed", nextRetryAt = null, error = "导入音频已满 3 天并删除，请重新分享"))
        }
    }
}
