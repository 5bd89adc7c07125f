package app.garvimex.digest

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import app.garvimex.data.MemoryDao
import app.garvimex.data.PendingDigest
import app.garvimex.getAppName
import app.garvimex.things.DigestThingExtraction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Digests pending conversations with the configured LLM and records the run
 * result.
 *
 * [request] sends one request and returns the reply as an [LlmReply]. By
 * default it goes through [AndroidDigestSettings.digestRequest].
 */
class DigestRunner(
    context: Context,
    private val dao: MemoryDao,
    private val client: LlmClient,
    private val settings: AndroidDigestSettings,
    private val template: () -> String,
    private val networkAllowed: () -> Boolean,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val elapsed: () -> Long = { SystemClock.elapsedRealtime() },
    private val voiceprintReady: suspend () -> Boolean = { true },
    private val readKey: () -> String = settings::apiKey,
    private val hotwords: () -> List<String> = { emptyList() },
    private val afterDigest: suspend (Boolean) -> Unit = {},
    private val isMedia: suspend (Long, Long) -> Boolean = { _, _ -> false },
    private val unseparated: suspend (List<Long>) -> List<Long> = { emptyList() },
    /** Records what the digest recognized. Null leaves recognized things alone. */
    private val thingExtraction: DigestThingExtraction? = null,
    private val request: suspend (LlmPreset, String, String, String) -> LlmReply = settings.digestRequest(client),
) {
    // GAP_MS is 10 × 60,000 = 600,000 ms (10 minutes); LONG_MS is 1,800,000 ms (30 minutes).
    companion object {
        /** Gap between lines, in milliseconds. */
        const val GAP_MS = 10 * 60_000L

        /** A long gap between lines, in milliseconds. */
        const val LONG_MS = 30 * 60_000L

        /** Fixed per-line overhead of a rendered record, in chars. */
        const val LINE_OVERHEAD_CHARS = 30

        /** Hard cap on a batch's estimated prompt chars. */
        const val MAX_BATCH_CHARS = 40_000

        /** Hard cap on a batch's line count. */
        const val MAX_LINES = 600

        /** Consecutive format failures tolerated. */
        const val MAX_FORMAT_FAILURES = 3
    }

    /** Why the most recent run produced no usable summary. */
    private var failureDetail: String? = null

    // Volatile so a write from one thread is seen by a run on another without locking.
    @Volatile
    var forceOnce = false

    private var unsavedReply: PendingDigest? = null

    private var retryFailure = true

    // The application context is held rather than the passed context, which may be an Activity.
    private val appContext = context.applicationContext

    private val appName = getAppName(context)

    // Read at construction for "lastRunAt" and "lastError".
    private val prefs: SharedPreferences = context.getSharedPreferences("digest-state", Context.MODE_PRIVATE)

    // A coroutine Mutex is not reentrant: a holder that locks it again suspends forever.
    private val gate = Mutex()

    /** The real model behind each preset name. */
    private val actualModels = mutableMapOf<String, String>()

    /** Whether a digest run is in progress. */
    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    private val _progress = MutableStateFlow(DigestProgress())
    val progress: StateFlow<DigestProgress> = _progress.asStateFlow()

    // Restores the last run from prefs: a stored time of 0 or less becomes null, and a stored
    // error containing the quoted marker text is not restored, so it starts as null.
    private val _last = MutableStateFlow(
        prefs.getLong("lastRunAt", 0L).takeIf { it > 0 } to
            prefs.getString("lastError", null)
                ?.takeUnless { it.contains("等待转写、声纹或对话结束") },
    )
    val last: StateFlow<Pair<Long?, String?>> = _last.asStateFlow()
}
