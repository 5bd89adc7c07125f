package app.garvimex.transcribe

import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscribeDao
import java.time.LocalDate
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Unless given, identity and sourceKey fall back to key and sourceNetwork to networkAllowed.
 */
class TranscribeRunner(
    private val dao: TranscribeDao,
    private val provider: AsrProvider,
    private val key: () -> String?,
    private val updateState: (Long, String) -> Unit,
    private val networkAllowed: () -> Boolean = { true },
    private val now: () -> Long = System::currentTimeMillis,
    private val today: () -> String = { LocalDate.now().toString() },
    private val gate: Mutex = Mutex(),
    private val deferAudioCleanup: Boolean = false,
    private val updateProgress: (Int, Int) -> Unit = { _, _ -> },
    private val identity: () -> String? = key,
    private val ready: () -> Boolean = { true },
    private val beforeTranscribe: suspend (SegmentEntity) -> Boolean = { true },
    private val afterImport: suspend () -> Unit = {},
    private val afterRound: () -> Unit = {},
    private val sourceReady: (TranscribeSource) -> Boolean = { true },
    private val sourceKey: (TranscribeSource) -> String? = { key() },
    private val sourceNetwork: (TranscribeSource) -> Boolean = { networkAllowed() },
    private val recordTiming: (String) -> Unit = { _ -> },
    private val separateSpeakers: (Long) -> Boolean = { true },
    private val defaultSource: () -> TranscribeSource = { TranscribeSource.CLOUD },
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
        // Uses tryLock rather than waiting, so startup recovery is skipped outright while another
        // holder of gate is running instead of queuing behind it.
        if (!gate.tryLock()) return
        // The finally releases gate even if either dao call throws; otherwise later withIdleAudio
        // calls would suspend forever.
        try {
            // One timestamp is read and passed to both calls so recovery and cleanup use the same
            // instant.
            val ts = now()
            dao.recoverInterrupted(ts)
            cleanupImportedAudio(dao, ts)
        }
        finally { gate.unlock() }
    }

}
