/*
 * Stores one recognition attempt for a segment, then advances progress; done and progressLock are
 * shared by concurrent segment jobs.
 */
package app.garvimex.transcribe

import app.garvimex.data.AsrAttemptEntity
import app.garvimex.data.SegmentEntity
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private suspend fun recordAttempt(
    runner: TranscribeRunner,
    candidate: SegmentEntity,
    began: Long,
    outcome: String,
    error: AsrError?,
    credentialLogId: String?,
    reserved: Long,
    progressLock: Mutex,
    done: Ref.IntRef,
    total: List<SegmentEntity>,
) {
    val timings = coroutineContext[SegmentTimings.Key]
    // SegmentTimings is optional in the coroutine context; without it, only the attempt row is
    // written.
    timings?.outcome = outcome
    runner.dao.attempt(AsrAttemptEntity(
        segmentId = candidate.id,
        at = began,
        result = outcome,
        errorType = error?.name,
        elapsedMillis = (runner.now() - began).coerceAtLeast(0),
        sentMillis = reserved,
        logId = credentialLogId,
    ))
    // The mutex serializes the shared counter; the pre-increment passes the new count, so the
    // third of five reports 3.
    progressLock.withLock { runner.updateProgress(total.size, ++done.element) }
}
