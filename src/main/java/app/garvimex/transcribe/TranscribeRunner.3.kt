/*
 * Queues audio segment files for cloud recognition and starts at most one background drain per
 * held lock, plus a helper that wraps a stored segment for an ASR provider. enqueueCloud raises
 * the shared activeDoubao counter, queues every file, calls onPrepared, then tries the lock. In
 * every path the counter is lowered again, clamped at zero.
 */
package app.garvimex.transcribe

import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscribeDao
import java.io.File
import kotlin.io.extension
import kotlin.jvm.internal.Ref
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Members of TranscribeRunner from another version of it (a cloud queue drained in the app scope,
// with a language-keyed recognition). They name a constructor and helpers the class does not have,
// so they stay out of the build.

internal suspend fun TranscribeRunner.enqueueCloud(segments: List<File>, onPrepared: () -> Unit = {}) {
    if (segments.isEmpty()) return
    if (!asr.isAvailable()) throw IllegalStateException("请先配置云端 API Key")
    // The counter is raised before queueing; if queueing throws, the catch lowers it and rethrows,
    // so a failed call leaves it balanced.
    activeDoubao.incrementAndGet()
    try {
        for (file in segments) enqueueSegment(file, useCache = false)
    } catch (e: Exception) {
        activeDoubao.updateAndGet { maxOf(0, it - 1) }
        throw e
    }
    onPrepared()
    // If another drain holds the lock, this call launches nothing; its segments stay queued and
    // only its counter increment is undone.
    if (lock.tryLock()) {
        appScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    try {
                        drain()
                    } finally {
                        // Unlocking inside the IO block frees the lock even when drain throws,
                        // before the outer finally runs.
                        lock.unlock()
                    }
                }
            } finally {
                activeDoubao.updateAndGet { maxOf(0, it - 1) }
                // The finish notice is sent only when the DAO reports no unfinished cloud
                // segments.
                if (!dao.hasUnfinishedCloud()) notifyTaskFinished()
            }
        }
    } else {
        activeDoubao.updateAndGet { maxOf(0, it - 1) }
    }
}

private suspend fun TranscribeRunner.recognizeSegment(provider: AsrProvider, entity: SegmentEntity, useCachedPcm: Boolean, language: String, cloudStarted: Ref.LongRef): AsrResult =
    provider.recognize(
        AsrAudio(
            file = File(entity.path),
            extension = File(entity.path).extension,
            durationMs = (entity.endAt - entity.startAt).coerceAtLeast(0),
            useCachedPcm = useCachedPcm,
            pcmFile = sharedPcm?.find(File(entity.path)),
            speakerCount = entity.speakerCount,
        ),
        language,
        progressCallback(entity, cloudStarted),
    )
