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
