package app.garvimex.digest

import android.content.SharedPreferences
import app.garvimex.PipelineProgress
import app.garvimex.data.MemoryDao
import app.garvimex.data.PendingDigest
import app.garvimex.data.TranscriptLineEntity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

internal class DigestRunner(
    private val dao: MemoryDao,
    private val settings: AndroidDigestSettings,
    private val networkAllowed: () -> Boolean,
    private val now: () -> Long,
    private val elapsed: () -> Long,
    private val readKey: () -> String,
    private val afterDigest: suspend (manual: Boolean) -> Unit,
    private val prefs: SharedPreferences,
    private val gate: Mutex,
    private val _running: MutableStateFlow<Boolean>,
    private val _progress: MutableStateFlow<DigestProgress>,
) {
    @Volatile
    private var forceOnce = false

    // Reply not yet stored; it is saved at the start of the next run.
    private var unsavedReply: PendingDigest? = null

    // Shown instead of the provider error's own text when set.
    private var failureDetail: String? = null

    // Result reported after a transient provider error.
    private var retryFailure = false

    suspend fun run(force: Boolean? = null, manual: Boolean = false): Boolean {
        // A run already holding the gate makes this call return false at once instead of waiting.
        if (!gate.tryLock()) return false
        // Without an explicit force, the one-off forcing wish is taken and cleared.
        val force = force ?: try {
            forceOnce
        } finally {
            forceOnce = false
        }
        var digestedSomething = false
        _progress.value = DigestProgress(startedAt = elapsed())
        _running.value = true
        // The skills step runs only after the gate has been released.
        suspend fun finish() {
            _progress.value = _progress.value.copy(finishedAt = elapsed())
            _running.value = false
            // The gate is released before the skills step, so another run can start while
            // afterDigest is still working.
            gate.unlock()
            if (digestedSomething) {
                PipelineProgress.stage(PipelineProgress.Stage.Skills)
                try {
                    afterDigest(manual)
                } catch (e: CancellationException) {
                    // Rethrown so cancellation still reaches the caller.
                    throw e
                } catch (_: Exception) {
                    // A failing skills step does not change the run's result.
                }
            }
        }
        try {
            // Key and preset are read together under the providers' guard.
            val (primary, key) = synchronized(settings.providers.guard) { settings.preset to readKey() }
            if (key.isBlank() && !primary.allowsEmptyKey() && !settings.failover.hasBackup(primary)) {
                record(at = null, error = "还没填写大模型密钥")
                return false
            }
            // A reply left unsaved by an earlier run is stored first.
            unsavedReply?.let {
                // Stored before the undigested lines are read below.
                dao.rememberDigest(it)
                unsavedReply = null
                clearInFlight()
            }
            val undigested = dao.undigestedLines()
            val pending = mutableListOf<List<TranscriptLineEntity>>()
            dao.pendingDigests().forEach { row ->
                val refreshed = dao.refreshLines(row.ids())
                // A size mismatch means some line of the row no longer exists.
                if (refreshed.size == row.ids().size && matches(row, refreshed, primary)) {
                    pending += refreshed
                } else {
                    // Rows whose lines changed or no longer match are dropped.
                    dao.removePendingDigest(row.id)
                }
            }
            // An in-flight request whose reply was never saved, with its lines still
            // undigested, stops automatic runs until the user starts one manually.
            val flightId = prefs.getString("inflight", null)
            if (flightId != null) {
                // Stored as comma-separated ids; unparsable entries are skipped, so "3,x,5" gives
                // {3, 5}.
                val flightLines = prefs.getString("inflight-lines", "")!!
                    .split(',').mapNotNull { it.toLongOrNull() }.toSet()
                if (dao.pendingDigest(flightId) == null &&
                    undigested.any { it.id in flightLines } && !manual
                ) {
                    record(now(), "上次整理结果未能保存，已暂停自动请求；请检查存储后点“现在整理”重试")
                    return false
                }
                clearInFlight()
            }
            // Lines already held by a pending row are left out so they are not batched twice.
            val queued = pending.flatten().map { it.id }.toSet()
            sessions(undigested.filter { it.id !in queued }, gapMillis()).forEach { session ->
                pending.addAll(batches(if (closed(session, force)) session else settledPrefix(session)))
            }
            _progress.value = _progress.value.copy(
                lines = pending.sumOf { it.size },
                batches = pending.size,
            )
            for ((index, batch) in pending.withIndex()) {
                // Without network only a batch with a saved reply can go on.
                if (!networkAllowed() && cached(batch, primary) == null) {
                    record(now(), "等待网络")
                    // Waiting for network returns true and leaves later batches for another run.
                    return true
                }
                _progress.value = _progress.value.copy(batch = index + 1, batchStartedAt = elapsed())
                val lines = dao.refreshLines(batch.map { it.id })
                // A batch whose lines were all deleted meanwhile counts as done without a request.
                val error = if (lines.isEmpty()) {
                    null
                } else {
                    digest(lines, primary, key) { digestedSomething = true }
                }
                when (error) {
                    // Done grows by the queued batch size, not the refreshed one, so progress
                    // still reaches the total when lines vanish.
                    null -> _progress.value = _progress.value.copy(done = _progress.value.done + batch.size)
                    // Auth and quota errors end the whole run; later batches are not tried.
                    LlmError.Auth, LlmError.Quota -> {
                        record(now(), failureDetail ?: error.human)
                        return false
                    }
                    // Transient errors also stop the run, but report retryFailure instead of
                    // false.
                    LlmError.Network, LlmError.Server, LlmError.RateLimit, LlmError.Format -> {
                        record(now(), failureDetail ?: error.human)
                        return retryFailure
                    }
                }
            }
            record(now(), error = null)
            return false
        } catch (e: CancellationException) {
            throw e
        } catch (e: LlmInputLimitException) {
            record(at = now(), error = e.message)
            return false
        } catch (e: DigestBatchLimitException) {
            record(at = now(), error = e.message)
            return false
        } catch (_: Exception) {
            record(
                at = now(),
                error = "整理的本地数据暂时无法读取或保存，请检查存储后重试",
            )
            return false
        } finally {
            // Runs on every exit, including early returns and exceptions, so the gate is always
            // unlocked and running reset.
            finish()
        }
    }
}
