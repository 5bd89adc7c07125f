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

// A check of another settings model (app key, access key, endpoint, install support) that nothing
// calls and that no class here has, so it stays out of the build.

/**
 * An unsupported runtime is reported before any key problem.
 */
internal fun validate(settings: AsrSettings): AsrError? = when {
    !AsrRuntime.supportsInstall() -> AsrError.Unsupported
    TranscribePolicy.appKeyTrouble(settings.appKey) == null &&
        TranscribePolicy.accessKeyTrouble(settings.accessKey) == null &&
        TranscribePolicy.networkTrouble(settings.endpoint) == null -> null
    TranscribePolicy.appKeyTrouble(settings.appKey) != null ||
        TranscribePolicy.accessKeyTrouble(settings.accessKey) != null -> AsrError.BadKeys
    TranscribePolicy.networkTrouble(settings.endpoint) != null -> AsrError.BadUrl
    else -> null
}
