/*
 * Keeps a persisted list of redo jobs, runs them one at a time through the engine, and tracks
 * which finished job can still be undone. start, cancel and dismiss change the list under the
 * object's monitor. Every change goes through publish, which writes to shared preferences before
 * updating the StateFlow, and load rebuilds the list at construction. drain, undo and the
 * once-a-second housekeeping loop all hold the gate mutex, so they never overlap one another. A
 * Done job stays undoable only while its id matches the job id in the stored snapshot metadata.
 */
package app.garvimex.redo

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import app.garvimex.data.CaptureDatabase
import app.garvimex.digest.LlmException
import app.garvimex.transcribe.AsrException
import app.garvimex.transcribe.TranscribeSource
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * idle wraps work the caller wants run through it; by default it just invokes the block. enqueue
 * and now are injectable, and default to WorkManager scheduling and the wall clock.
 */
class AndroidRedoService(
    private val context: Context,
    private val db: CaptureDatabase,
    override val asr: AsrChooser,
    private val engine: RedoEngine,
    private val scope: CoroutineScope,
    private val options: () -> List<LlmOption>,
    private val currentLlm: () -> String,
    private val idle: suspend (suspend () -> Unit) -> Unit = { it() },
    private val enqueue: () -> Unit = { Companion.enqueue(context) },
    private val now: () -> Long = System::currentTimeMillis,
) : RedoService {
    // The job list and the remembered LLM choice live in two separate preference files.
    private val prefs = context.getSharedPreferences("redo-jobs", Context.MODE_PRIVATE)
    private val choices = context.getSharedPreferences("redo-choices", Context.MODE_PRIVATE)
    // load reads prefs, so prefs must be declared and initialized before this property.
    private val _jobs = MutableStateFlow(load())
    override val jobs = _jobs.asStateFlow()
    // This starts as a snapshot taken at construction and is refreshed every second by the loop in
    // init.
    private val _llmOptions = MutableStateFlow(options())
    override val llmOptions = _llmOptions.asStateFlow()
    // Lock order is always gate first, then the object monitor; start, cancel and dismiss never
    // take gate, so they cannot invert it.
    private val gate = Mutex()
    // Maps a job id to its worker coroutine, guarded by the monitor; an entry exists only while
    // drain is running that job.
    private val active = mutableMapOf<String, Job>()

    init {
        // Jobs persisted as running are picked up again by the background worker.
        if (_jobs.value.any { it.state is RedoJobState.Running }) enqueue()
        scope.launch {
            while (isActive) {
                delay(1_000)
                _llmOptions.value = options()
                gate.withLock {
                    var meta = db.redoData().snapshotMeta()
                    // Example: a snapshot taken at time T expires once now() exceeds T +
                    // 86,400,000 ms.
                    if (meta != null && meta.at < now() - RedoUndoWindowMillis) {
                        // A snapshot older than the undo window is discarded.
                        db.redoData().clear()
                        meta = null
                    }
                    synchronized(this@AndroidRedoService) {
                        // Old settled jobs are pruned; only the job owning the current snapshot stays undoable.
                        val snapshotId = meta?.jobId
                        val list = _jobs.value
                            .filter { it.state is RedoJobState.Running || it.createdAt >= now() - RedoUndoWindowMillis }
                            .map { job ->
                                val done = job.state as? RedoJobState.Done
                                // When there is no snapshot, meta is null and every Done job
                                // becomes not undoable.
                                if (done != null) job.copy(state = done.copy(undoable = job.id == snapshotId)) else job
                            }
                        // Publishing is skipped when nothing changed, so an unchanged list is not
                        // rewritten every second.
                        if (list != _jobs.value) publish(list)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * 24 hours in milliseconds, that is 86,400,000.
         */
        private const val RedoUndoWindowMillis = 24 * 60 * 60 * 1_000L

        fun enqueue(context: Context) {
            // APPEND_OR_REPLACE chains the new request after pending work named "redo", or
            // replaces that work if it failed or was cancelled. Expedited work falls back to
            // normal work when the expedited quota is used up.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "redo",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                OneTimeWorkRequest.Builder(RedoWorker::class.java).setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build(),
            )
        }
    }

    override suspend fun estimate(request: RedoRequest) = engine.estimate(request)

    @Synchronized
    override fun start(request: RedoRequest): String {
        // distinct keeps the first occurrence in order, so the ids [3, 1, 3] become [3, 1].
        val normalized = request.copy(
            eventIds = request.eventIds.distinct(),
            segmentIds = request.segmentIds.distinct(),
            // Unselected engines fall back to the last ASR choice and the remembered or current LLM.
            asr = request.asr ?: asr.lastChoice.value,
            llmPresetId = request.llmPresetId
                ?: choices.getString("llm", null)?.takeIf { id -> options().any { it.presetId == id && it.ready } }
                ?: currentLlm(),
        )
        val id = UUID.randomUUID().toString()
        // The LLM chosen for a digesting job is remembered for later jobs.
        if (request.scope.digests) check(choices.edit().putString("llm", normalized.llmPresetId).commit())
        // New jobs are appended at the end, and drain always takes the first Running job, so jobs
        // run in the order they were started.
        publish(_jobs.value + RedoJob(
            id = id,
            title = when (request.scope) {
                RedoScope.TranscribeOnly -> "重新转写"
                RedoScope.Merge -> "合并事件"
                else -> "重做事件"
            },
            request = normalized,
            state = RedoJobState.Running("排队中", 0f),
            createdAt = now(),
        ))
        try {
            enqueue()
        } catch (_: Exception) {
            // The job was published as Running just above, so this update always applies.
            update(id, RedoJobState.Failed("无法安排后台重做，请重试"))
        }
        return id
    }

    @Synchronized
    override fun cancel(id: String) {
        // Unknown or already settled jobs are ignored.
        if (job(id)?.state !is RedoJobState.Running) return
        // The state changes before the worker is cancelled, so checkpoint throws and any later
        // update or Failed from the worker is dropped. If drain has not reached the job yet, there
        // is no worker in active, and drain skips the job because it is no longer Running.
        update(id, RedoJobState.Cancelled)
        active[id]?.cancel()
        RedoNotifications.clear(context, id)
    }

    @Synchronized
    override fun dismiss(id: String) {
        val state = job(id)?.state
        // Running jobs cannot be dismissed.
        if (state is RedoJobState.Running) return
        // An unknown id leaves the list unchanged, but it is still rewritten to disk.
        publish(_jobs.value.filterNot { it.id == id })
        RedoNotifications.clear(context, id)
    }

    @Synchronized
    internal fun job(id: String) = _jobs.value.firstOrNull { it.id == id }

    // Only running jobs change state here.
    @Synchronized
    private fun update(id: String, state: RedoJobState) {
        // Cancelled, Failed, Done and Undone are final, so late progress or errors cannot
        // overwrite them.
        if (job(id)?.state !is RedoJobState.Running) return
        publish(_jobs.value.map { if (it.id == id) it.copy(state = state) else it })
    }

    // Holding gate rules out a drain in progress. The Running check also catches jobs that were
    // queued but not yet picked up.
    override suspend fun undo(id: String): Result<Unit> = gate.withLock {
        // Undo is refused while any job is still running.
        if ((_jobs.value.any { it.state is RedoJobState.Running })) {
            return@withLock Result.failure(IllegalStateException("请等待重做结束后再撤销"))
        }
        // This failure is returned if idle never invokes the block.
        var result: Result<Unit> = Result.failure(IllegalStateException("无法撤销"))
        idle { result = engine.undo(id) }
        if (result.isSuccess) synchronized(this@AndroidRedoService) {
            publish(_jobs.value.map { if (it.id == id) it.copy(state = RedoJobState.Undone) else it })
        }
        result
    }

    internal suspend fun drain(progress: suspend (RedoJob) -> Unit) = gate.withLock {
        // Runs queued jobs one at a time until none is left running.
        while (true) {
            // The lock is released before the job runs, so start and cancel stay responsive during
            // a run.
            val job = synchronized(this@AndroidRedoService) { _jobs.value.firstOrNull { it.state is RedoJobState.Running } } ?: break
            // supervisorScope keeps a cancelled worker from cancelling drain itself; join just
            // returns.
            supervisorScope {
                // LAZY start lets the worker be registered in active before it can run, so a
                // cancel() that arrives right away still finds it.
                val worker = launch(start = CoroutineStart.LAZY) {
                    try {
                        idle {
                            // This catches a cancel() that landed between picking the job and
                            // starting it.
                            checkpoint(job)
                            // The chosen ASR/LLM must still be ready when the job actually runs.
                            if (job.request.scope.transcribes && asr.options.value.none { it.source == job.request.asr && it.ready }) {
                                throw IllegalArgumentException("指定转写方式未就绪")
                            }
                            if (job.request.scope.digests && options().none { it.presetId == job.request.llmPresetId && it.ready }) {
                                throw IllegalArgumentException("指定整理模型未就绪")
                            }
                        // Passing checkpoint lets the engine abort between steps once the job is
                        // cancelled. The progress callback reports the job's updated state.
                        engine.run(job.id, job.request, { checkpoint(job) }) { step, ratio ->
                            update(job.id, RedoJobState.Running(step, ratio))
                            this@AndroidRedoService.job(job.id)?.let { progress(it) }
                        }
                        synchronized(this@AndroidRedoService) {
                            // The finished job becomes the only undoable one.
                            publish(_jobs.value.map { current ->
                                val done = current.state as? RedoJobState.Done
                                when {
                                    // Done's second argument is the undoable flag.
                                    current.id == job.id -> current.copy(state = RedoJobState.Done(when (job.request.scope) {
                                        RedoScope.TranscribeOnly -> "原话已更新，可以再去重新整理"
                                        RedoScope.Merge -> "合并完成"
                                        else -> "重做完成"
                                    }, true))
                                    // Any earlier Done job loses its undo because the snapshot now
                                    // belongs to the new job.
                                    done != null -> current.copy(state = done.copy(undoable = false))
                                    else -> current
                                }
                            })
                        }
                    }
                    } catch (error: Exception) {
                        // Cancellation is passed on; other errors mark the job failed.
                        if (error is CancellationException) throw error
                        val message = when (error) {
                            is LlmException -> error.type.human
                            is AsrException -> error.type.human
                            is IllegalArgumentException, is IllegalStateException -> error.message ?: "重做失败，请重试"
                            else -> "重做失败，请重试"
                        }
                        // This is a no-op if the job was cancelled meanwhile.
                        update(job.id, RedoJobState.Failed(message))
                    }
                }
                // The worker is registered so that cancel() can stop it.
                synchronized(this@AndroidRedoService) { active[job.id] = worker }
                worker.start()
                worker.join()
                // The entry is removed after join whatever the outcome.
                synchronized(this@AndroidRedoService) { active -= job.id }
            }
            // If drain's own coroutine was cancelled, it stops here before picking another job.
            currentCoroutineContext().ensureActive()
            val meta = db.redoData().snapshotMeta()
            // If the snapshot names this job and is flagged applied, but the job did not end Done
            // (for example it failed or was cancelled after that point), it is marked Done and
            // undoable.
            if (meta != null && meta.jobId == job.id && meta.applied && this@AndroidRedoService.job(job.id)?.state !is RedoJobState.Done) synchronized(this@AndroidRedoService) {
                publish(_jobs.value.map {
                    if (it.id == job.id) it.copy(state = RedoJobState.Done("重做完成", true)) else it
                })
            }
            // The notification reflects whatever final state the job reached.
            this@AndroidRedoService.job(job.id)?.let { RedoNotifications.finished(context, it) }
        }
    }

    // Throws once the job is no longer running.
    private fun checkpoint(job: RedoJob) {
        // This checks the live list; the passed job is a stale copy used only for its id.
        if (job(job.id)?.state !is RedoJobState.Running) throw CancellationException("已取消")
    }

    // Persists the whole job list, then mirrors it in memory.
    private fun publish(value: List<RedoJob>) {
        // commit is synchronous, and check throws before the in-memory value changes, so memory
        // never runs ahead of disk.
        prefs.edit().putString("jobs", JSONArray(value.map {
            JSONObject().apply {
                put("id", it.id); put("title", it.title); put("at", it.createdAt)
                put("events", JSONArray(it.request.eventIds)); put("segments", JSONArray(it.request.segmentIds))
                // A null asr or llm is stored as an empty string; load maps empty strings back to
                // null.
                put("scope", it.request.scope.name); put("asr", it.request.asr?.name ?: "")
                put("llm", it.request.llmPresetId ?: "")
                when (val state = it.state) {
                    is RedoJobState.Running -> put("state", "running")
                    is RedoJobState.Done -> { put("state", "done"); put("message", state.summary); put("undo", state.undoable) }
                    is RedoJobState.Failed -> { put("state", "failed"); put("message", state.message) }
                    RedoJobState.Cancelled -> put("state", "cancelled")
                    RedoJobState.Undone -> put("state", "undone")
                }
            }
        }).toString()).also { check(it.commit()) { "无法保存重做任务" } }
        _jobs.value = value
    }

    // An unparsable document yields an empty list, and each malformed row is skipped on its own.
    private fun load() = runCatching { JSONArray(prefs.getString("jobs", "[]")) }.getOrDefault(JSONArray()).let { rows ->
        (0 until rows.length()).mapNotNull {
            runCatching {
                val item = rows.getJSONObject(it)
                fun ids(name: String) = item.getJSONArray(name).let { array -> (0 until array.length()).map(array::getLong) }
                val request = RedoRequest(ids("events"), ids("segments"), RedoScope.valueOf(item.getString("scope")),
                    item.optString("asr").takeIf(String::isNotEmpty)?.let(TranscribeSource::valueOf),
                    item.optString("llm").takeIf(String::isNotEmpty))
                RedoJob(item.getString("id"), item.getString("title"), request, when (item.getString("state")) {
                    "undone" -> RedoJobState.Undone
                    "done" -> RedoJobState.Done(item.getString("message"), item.optBoolean("undo"))
                    "failed" -> RedoJobState.Failed(item.getString("message"))
                    "cancelled" -> RedoJobState.Cancelled
                    else -> RedoJobState.Running("等待恢复", 0f)
                }, item.getLong("at"))
            }.getOrNull()
        }
    }
}
