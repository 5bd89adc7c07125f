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

class TranscribeRunner(
    internal val dao: TranscribeDao,
    private val asr: AsrProvider,
    private val llm: LlmPolisher?,
    val appScope: CoroutineScope,
    internal val now: () -> Long = { System.currentTimeMillis() },
    private val notifyTaskStarted: () -> Unit = {},
    private val notifyTaskFinished: () -> Unit = {},
    internal val defaultSource: () -> TranscribeSource = { TranscribeSource.System },
    private val sharedPcm: SharedPcmFiles? = null,
) {
    suspend fun enqueueCloud(segments: List<File>, onPrepared: () -> Unit = {}) {
        if (segments.isEmpty()) return
        if (!asr.isAvailable()) throw IllegalStateException("请先配置云端 API Key")
        // The counter goes up before any segment is queued. Every exit path below must bring it
        // back down.
        activeDoubao.incrementAndGet()
        try {
            for (file in segments) enqueueSegment(file, useCache = false)
        } catch (e: Exception) {
            // Clamped at zero so a decrement can never push the counter negative.
            activeDoubao.updateAndGet { maxOf(0, it - 1) }
            throw e
        }
        onPrepared()
        // Only one drain runs at a time. If the lock is already held, this call starts no drain of
        // its own.
        if (lock.tryLock()) {
            appScope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        try {
                            drain()
                        } finally {
                            // The lock is released even if drain throws.
                            lock.unlock()
                        }
                    }
                } finally {
                    activeDoubao.updateAndGet { maxOf(0, it - 1) }
                    // The finished notice fires only once no unfinished cloud segments remain.
                    if (!dao.hasUnfinishedCloud()) notifyTaskFinished()
                }
            }
        }
    }

    private suspend fun recognizeSegment(provider: AsrProvider, entity: SegmentEntity, useCachedPcm: Boolean, language: String, cloudStarted: Ref.LongRef): AsrResult =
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


}
