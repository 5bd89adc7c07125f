/*
 * Serializes privacy deletions of captured segments behind one mutex, running them on the IO
 * dispatcher under NonCancellable so that a started deletion finishes even if its caller is
 * cancelled. Each public operation builds a block that selects segments or a time range. It passes
 * that block through the injected wrappers, recentFiles for time ranges and voiceprintGuard around
 * erase, before eraseOperation, eraseRecent or eraseRange run. forgetEvent also merges concurrent
 * requests for one event and publishes its phase through eventProgress until it ends. Files that
 * could not be deleted are left for retryFileCleanup.
 */
package app.garvimex.privacy

import android.content.Context
import android.os.SystemClock
import android.util.Log
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.transcribe.SegmentDeleter
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Every hook defaults to a no-op or to calling its block directly, so with the defaults the
 * wrappers add nothing around the deletion.
 */
class RoomPrivacyActions(
    internal val db: CaptureDatabase,
    private val discardRecording: suspend () -> Unit = {},
    private val recentFiles: suspend (Long, Long, suspend () -> ForgetResult) -> ForgetResult = { _, _, block -> block() },
    private val voiceprintGuard: suspend (suspend () -> ForgetResult) -> ForgetResult = { it() },
    internal val removeFeatures: (SegmentEntity, List<TranscriptLineEntity>) -> Unit = { _, _ -> },
    private val diagnostic: (String) -> Unit = { Log.w("Privacy", it) },
    internal val scheduleCleanup: () -> Unit = {},
    private val now: () -> Long = { System.currentTimeMillis() },
) : PrivacyActions, SegmentDeleter {
    // Taken by every deleting operation, but not by previewRange or retryFileCleanup.
    private val gate = Mutex()
    internal val dao = db.privacy()
    // Maps an event id to the deferred result of its running forgetEvent; it is read and written
    // only inside synchronized(requests).
    private val requests = mutableMapOf<Long, CompletableDeferred<ForgetResult>>()
    // Only forgetEvent writes here, adding its event on start and removing it in its finally
    // block.
    private val progress = MutableStateFlow<Map<Long, EventDeletionPhase>>(emptyMap())
    val eventProgress: StateFlow<Map<Long, EventDeletionPhase>> = progress.asStateFlow()

    override suspend fun deleteRecent(minutes: Int): ForgetResult {
        require(minutes > 0)
        return withContext(Dispatchers.IO + NonCancellable) {
            gate.withLock {
                val reference = now()
                // The Long multiplier keeps this from overflowing Int; for example, minutes = 15
                // and reference = 1_000_000 give from = 100_000.
                val from = reference - minutes * 60_000L
                // Unlike deleteRange, this always stops the running recording, because the window
                // always ends at now.
                discardRecording()
                recentFiles(from, reference, deleteRecentBlock(from, reference))
            }
        }
    }

    // A range reaching up to the present also stops the running recording first.
    override suspend fun deleteRange(fromMillis: Long, untilMillis: Long): ForgetResult {
        require(fromMillis <= untilMillis)
        return withContext(Dispatchers.IO + NonCancellable) {
            gate.withLock {
                if (untilMillis >= now()) discardRecording()
                recentFiles(fromMillis, untilMillis, deleteRangeBlock(fromMillis, untilMillis))
            }
        }
    }

    override suspend fun previewRange(fromMillis: Long, untilMillis: Long): ForgetPreview =
        withContext(Dispatchers.IO) {
            // Segments with end before start count as zero length, so spans 0..5000 and 9000..8000
            // give a count of 2 and a duration of 5000. The gate is not held, so a deletion that
            // runs later may see different rows.
            dao.recent(fromMillis, untilMillis).let { segments ->
                ForgetPreview(segments.size, segments.sumOf { (it.endAt - it.startAt).coerceAtLeast(0L) })
            }
        }

    override suspend fun forgetEvent(eventId: Long): ForgetResult = withContext(Dispatchers.IO + NonCancellable) {
        val owner = CompletableDeferred<ForgetResult>()
        // A second request for the same event waits on the one already running.
        val existing = synchronized(requests) { requests[eventId]?.also { requests[eventId] = it } ?: run { requests[eventId] = owner; null } }
        // The owner is completed with either a result or an error, so a waiter gets the same
        // outcome or exception.
        if (existing != null) return@withContext existing.await()
        var current = EventDeletionPhase.Waiting
        var started = SystemClock.elapsedRealtime()
        // Logs how long the current phase lasted; with a next phase it also restarts the timer and
        // publishes that phase.
        fun phase(next: EventDeletionPhase? = null) {
            val ended = SystemClock.elapsedRealtime()
            Log.i("PrivacyDelete", "phase=${current.name} elapsed_ms=${ended - started}")
            if (next != null) {
                current = next
                started = ended
                progress.update { it + (eventId to next) }
            }
        }
        progress.update { it + (eventId to current) }
        try {
            // The owner is completed only after the gate is released, once erase has returned.
            gate.withLock { erase(eventId, false, onStage = ::phase, forgetEventBlock(eventId)) }
                .also(owner::complete)
        } catch (error: Throwable) {
            owner.completeExceptionally(error)
            throw error
        } finally {
            // Called with no argument, this logs the final phase's duration without publishing a
            // new one.
            phase()
            progress.update { it - eventId }
            // Removing the entry lets a later request for this event start a fresh deletion
            // instead of reusing the finished result.
            synchronized(requests) { requests.remove(eventId) }
        }
    }

    override suspend fun forgetSegment(segmentId: Long): ForgetResult = withContext(Dispatchers.IO + NonCancellable) {
        // Unlike forgetEvent, this reports no progress and does not merge duplicate requests.
        gate.withLock { erase(null, false, onStage = {}, forgetSegmentBlock(segmentId)) }
    }

    // Each segment goes with its lines and the events only it holds; deleting the last one also drops
    // the record's card. The record row goes last, since a record still being imported has no
    // trigger to remove it. A segment whose rows are gone but whose audio awaits the retry doesn't
    // stop the others.
    override suspend fun deleteImport(context: Context, recordId: Long): Boolean = try {
        // Each forgetSegment call takes the gate on its own, so other deletions can run between
        // segments.
        db.imports().segments(recordId).forEach { try { forgetSegment(it.id) } catch (_: FileCleanupPending) {} }
        db.imports().delete(recordId)
        true
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancellation is not reported as a failed delete.
        throw cancelled
    } catch (_: Exception) {
        false
    }

    override suspend fun deleteSegments(segmentIds: List<Long>): Int = withContext(Dispatchers.IO + NonCancellable) {
        gate.withLock {
            // With keepEvents set, only the segment count from the result is returned.
            erase(null, true, onStage = {}, deleteSegmentsBlock(segmentIds)).segments
        }
    }

    internal suspend fun erase(
        explicitEvent: Long? = null, keepEvents: Boolean = false,
        onStage: (EventDeletionPhase) -> Unit = {},
        select: suspend () -> List<SegmentEntity>,
    ): ForgetResult {
        // Reported before voiceprintGuard runs, so time spent waiting in the guard is counted
        // under this phase.
        onStage(EventDeletionPhase.WaitingForAudio)
        return voiceprintGuard(eraseBlock(onStage, select, explicitEvent, keepEvents))
    }

    // The blocks the operations above hand to recentFiles, erase and voiceprintGuard.
    private fun deleteRecentBlock(from: Long, until: Long): suspend () -> ForgetResult = { eraseRecent(from, until) }

    private fun deleteRangeBlock(from: Long, until: Long): suspend () -> ForgetResult =
        { eraseRangeBlock(from, until) { eraseRange(this, from, until) } }

    private fun forgetEventBlock(eventId: Long): suspend () -> List<SegmentEntity> = { dao.eventSegments(eventId) }

    private fun forgetSegmentBlock(segmentId: Long): suspend () -> List<SegmentEntity> = { dao.segmentList(segmentId) }

    private fun deleteSegmentsBlock(segmentIds: List<Long>): suspend () -> List<SegmentEntity> =
        { segmentsByIds(this, segmentIds) }

    private fun eraseBlock(
        onStage: (EventDeletionPhase) -> Unit,
        select: suspend () -> List<SegmentEntity>,
        explicitEvent: Long?,
        keepEvents: Boolean,
    ): suspend () -> ForgetResult = { eraseOperation(onStage, this, select, explicitEvent, keepEvents) }

    // A path counts as cleaned when the delete succeeds or the file is already gone. Any other
    // outcome leaves it pending and makes the result false, while an empty list gives true.
    suspend fun retryFileCleanup(): Boolean = withContext(Dispatchers.IO) {
        var retryLater = false
        dao.pendingCleanup().forEach { item ->
            try {
                val file = File(item.path); check(file.delete() || !file.exists()); dao.cleaned(item.path)
            } catch (error: CancellationException) { throw error } catch (error: Exception) {
                retryLater = true; diagnostic("录音文件删除失败")
            }
        }
        !retryLater
    }

    // Runs the block and, if it throws an Exception, reports the message rather than passing the
    // error on.
    internal fun cleanup(message: String, block: () -> Unit) {
        try {
            block()
        } catch (error: Exception) {
            diagnostic(message)
        }
    }
}
