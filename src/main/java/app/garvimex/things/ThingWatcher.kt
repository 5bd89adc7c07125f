package app.garvimex.things

import androidx.room.withTransaction
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.TranscriptLineEntity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Wartet auf Anstöße über [requests], fasst kurz aufeinanderfolgende zusammen und lässt dann
 * `runOnce()` laufen; Wiederholungen und Fehler werden nach einer Pause neu angestoßen.
 */
class ThingWatcher(
    internal val db: CaptureDatabase,
    internal val repository: RoomThingRepository,
    private val detect: suspend (
        newLines: List<TranscriptLineEntity>,
        context: List<TranscriptLineEntity>,
        things: List<Thing>,
    ) -> List<ThingProposal>,
    private val notify: (ThingRecordRow) -> Unit = {},
    internal val now: () -> Long = System::currentTimeMillis,
) {
    // Serializes skipHistory and runOnce.
    private val gate = Mutex()
    // Conflated, so repeated request calls collapse into one pending signal.
    private val requests = Channel<Unit>(Channel.CONFLATED)
    private val retryMillis = 10 * 60 * 1000L
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun request() { requests.trySend(Unit) }

    fun start(
        scope: CoroutineScope,
        debounceMillis: Long = 30_000L,
        skipBefore: Long? = null,
        onSkipped: () -> Unit = {},
    ) {
        scope.launch {
            skipBefore?.let {
                skipHistory(it)
                onSkipped()
            }
            while (true) {
                requests.receive()
                // Keep draining and waiting while requests keep arriving, so a burst leads to one
                // run after debounceMillis of quiet.
                do {
                    requests.tryReceive()
                    delay(debounceMillis)
                } while (requests.tryReceive().isSuccess)
                while (runOnce()) retryPause()
                retryPause()
            }
        }
    }

    /** If the last run recorded failures, pause before the next retry. */
    private suspend fun retryPause() {
        val state = db.things().state() ?: return
        if (state.failures > 0) delay(retryMillis)
    }

    internal suspend fun skipHistory(before: Long): Unit = gate.withLock {
        val dao = db.things()
        db.withTransaction {
            // Without a capture before the cutoff the state stays unchanged.
            val newest = dao.maxLineIdBefore(before) ?: return@withTransaction
            dao.state(dao.state()?.copy(watermark = newest) ?: ThingWatchState(watermark = newest))
        }
    }

    /** Run one bounded pass. Returns whether another immediate pass should run. */
    internal suspend fun runOnce(): Boolean = gate.withLock {
        val dao = db.things()
        val state = dao.state() ?: ThingWatchState()
        if (!state.enabled) {
            db.withTransaction { advanceWatermark(dao, state) }
            return@withLock false
        }
        val batch = dao.batch(state.watermark, state.failedEnd ?: Long.MAX_VALUE)
        // A pending failed range is retried up to failedEnd; otherwise target is the batch's last
        // line, and an empty batch ends the pass.
        val target = state.failedEnd ?: batch.lastOrNull()?.id ?: return@withLock false
        val eligible = dao.eligible(batch.map { it.id })
        val allThings = dao.allThings()
        // Things later in allThings rank first, ids absent from it get -1 and sort last, and only
        // 200 reach detect.
        val candidates = things(allThings, dao.allRecords())
            .sortedByDescending { thing -> allThings.indexOfFirst { it.id == thing.id } }
            .take(200)
        // Skip the context query and detection when nothing is eligible.
        val proposals = try {
            if (eligible.isEmpty()) emptyList()
                else detect(eligible, dao.context(state.watermark).reversed(), candidates)
        } catch (cancelled: CancellationException) {
            // Rethrow so cancelling the scope stops the loop instead of being recorded as a
            // detection failure.
            throw cancelled
        } catch (failure: Exception) {
            db.withTransaction { skipAfterFailures(dao, state, target) }
            return@withLock true
        }
        val rows = db.withTransaction { explicitNotifications(dao, state, eligible, proposals, target) }
        // Notify only after the transaction has returned.
        rows.distinctBy { it.id }.forEach { runCatching { notify(it) } }
        // Lines newer than target mean another pass is needed.
        (dao.maxLineId() ?: 0) > target
    }

    fun start(skipBefore: Long?, debounceMillis: Long, onSkipped: () -> Unit) {
        scope.launch {
            // Alte Events bis skipBefore überspringen, bevor der erste Durchlauf angestoßen wird.
            if (skipBefore != null) {
                skipHistory(skipBefore)
                onSkipped()
            }
            // Queues the first run without waiting for an outside request.
            request()
            for (signal in requests) {
                // Entprellen: solange innerhalb von debounceMillis weitere Anstöße kommen, weiter sammeln.
                while (withTimeoutOrNull(debounceMillis) { requests.receive(); true } == true) Unit
                // Liefert runOnce() true, nach retryPause() erneut anstoßen; ein Fehler wartet
                // retryMillis und stößt ebenfalls neu an.
                try {
                    if (runOnce()) {
                        retryPause()
                        request()
                    }
                } catch (e: CancellationException) {
                    // Rethrown so cancelling the scope ends the loop instead of being treated as a
                    // failure and retried.
                    throw e
                } catch (e: Exception) {
                    delay(retryMillis)
                    request()
                }
            }
        }
    }
}
