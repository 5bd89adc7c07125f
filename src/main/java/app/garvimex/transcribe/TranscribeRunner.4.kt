package app.garvimex.transcribe

import app.garvimex.data.AsrAttemptEntity
import app.garvimex.data.TranscribeDao
import kotlin.coroutines.cancellation.CancellationException
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal class TranscribeRunner(
    private val dao: TranscribeDao,
    private val provider: AsrProvider,
    private val now: () -> Long,
    private val gate: Mutex = Mutex()
) {

    /**
     * The gate lets only one test run at a time.
     */
    suspend fun test(audio: AsrAudio, credential: String): Result<String> = gate.withLock {
        val started = now()
        val minutes = Ref.LongRef()
        var outcome = "Failed"
        var errorCode: AsrError? = null
        var pipelineLog: String? = null
        try {
            // minutes stays 0 unless the provider invokes the callback.
            val response = provider.recognize(audio, credential) { minutes.element = reserve(audio) }
            outcome = if (response.sentences.isEmpty()) "Empty" else "Done"
            pipelineLog = TranscribePolicy.safeLogId(response.logId, credential)
            var text = response.sentences.joinToString("") { it.text }
            // Mask the credential and each of its dash-separated parts in the recognized text.
            for (part in (listOf(credential) + credential.split('-')).filter { it.isNotEmpty() }) {
                // The full credential comes first in the list, so it is masked whole before its
                // parts could split it.
                text = text.replace(part, "[已隐藏]", ignoreCase = true)
            }
            Result.success("可用，识别出：" + text.take(120).ifBlank { "（没有文字）" })
        } catch (e: Exception) {
            // Any exception that is not an AsrException is recorded as Storage.
            errorCode = if (e is CancellationException) AsrError.Interrupted
            else (e as? AsrException)?.type ?: AsrError.Storage
            pipelineLog = TranscribePolicy.safeLogId((e as? AsrException)?.logId, credential)
            // Cancellation is rethrown only after errorCode and pipelineLog are set, so the
            // finally block records it as Interrupted.
            if (e is CancellationException) throw e
            Result.failure(
                AsrException(errorCode, detail = (e as? AsrException)?.detail ?: errorCode.human)
            )
        } finally {
            // NonCancellable lets the attempt row be written even when the call was cancelled and
            // the exception is being rethrown.
            withContext(NonCancellable) {
                dao.attempt(
                    AsrAttemptEntity(
                        sessionId = null,
                        startedAt = started,
                        result = outcome,
                        errorCode = errorCode?.name,
                        latencyMs = (now() - started).coerceAtLeast(0),
                        audioSeconds = minutes.element,
                        pipelineLogId = pipelineLog
                    )
                )
            }
        }
    }

    companion object {

        /**
         * An unsupported runtime is reported before any key problem.
         */
        internal fun validate(settings: AsrSettings): AsrError? = when {
            !AsrRuntime.supportsInstall() -> AsrError.Unsupported
            TranscribePolicy.appKeyTrouble(settings.appKey) == null &&
                TranscribePolicy.accessKeyTrouble(settings.accessKey) == null -> null
            TranscribePolicy.appKeyTrouble(settings.appKey) != null ||
                TranscribePolicy.accessKeyTrouble(settings.accessKey) != null -> AsrError.BadKeys
            TranscribePolicy.networkTrouble(settings.endpoint) != null -> AsrError.BadUrl
            else -> null
        }
    }
}
