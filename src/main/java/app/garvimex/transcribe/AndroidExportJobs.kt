/*
 * Keeps a persistent registry of audio export jobs, writing the job list to SharedPreferences as
 * JSON and exposing it as a StateFlow sorted newest first. start records a Running entry and
 * passes its id to enqueue. The scheduled work later calls run, which streams exporter progress
 * into update until a final state is stored. update changes only entries that are still Running,
 * so the first final state wins and later results, failures or cancels are ignored. The public
 * mutators and update lock the instance, and finished entries are pruned a day after their last
 * change.
 */
package app.garvimex.transcribe

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** SharedPreferences-backed registry of export jobs that run as WorkManager work. */
internal class AndroidExportJobs(
    private val context: Context,
    private val exporter: AudioExporter,
    private val scope: CoroutineScope,
    private val enqueue: (String) -> Unit = { enqueueWork(context, it) },
    private val stop: (String) -> Unit = {
        WorkManager.getInstance(context).cancelUniqueWork(workName(it))
    },
    private val now: () -> Long = { System.currentTimeMillis() },
) : ExportJobs {
    // The stored request is the canonical one used for duplicate matching; updated is the time of
    // the last state change, and prune measures its 24-hour expiry from it.
    private data class Entry(
        val request: ExportRequest,
        val job: ExportJob,
        val updated: Long,
    )

    private val prefs: SharedPreferences = context.getSharedPreferences(
        PREFERENCE_NAME,
        Context.MODE_PRIVATE,
    )
    // Keyed by job id. publish re-sorts by startedAt, so insertion order only decides which match
    // start finds first.
    private val entries = LinkedHashMap<String, Entry>()
    private val mutableJobs = MutableStateFlow<List<ExportJob>>(emptyList())
    override val jobs: StateFlow<List<ExportJob>> = mutableJobs.asStateFlow()

    // Each stored item is parsed inside its own runCatching, so one malformed item is skipped and
    // the rest still load; an unparsable whole string gives an empty registry.
    init {
        val stored = runCatching { JSONArray(prefs.getString(KEY_JOBS, "[]")) }
            .getOrElse { JSONArray() }
        for (i in 0 until stored.length()) {
            runCatching {
                val item = stored.getJSONObject(i)
                val ids = item.getJSONArray("segments").let { arr ->
                    (0 until arr.length()).map { arr.getLong(it) }
                }
                val request = ExportRequest(
                    segmentIds = ids,
                    title = item.getString("title"),
                    includeText = item.getBoolean("text"),
                    includeSrt = item.getBoolean("srt"),
                    skipMedia = item.getBoolean("media"),
                )
                // "running" and any unrecognised state come back as Running(0f), so reported
                // progress restarts from zero after a restore.
                val state = when (item.getString("state")) {
                    "failed" -> ExportJobState.Failed(item.getString("message"))
                    "done" -> ExportJobState.Done(item.getJSONArray("files").let { arr ->
                        (0 until arr.length()).map { file -> File(arr.getString(file)) }
                    })
                    "cancelled" -> ExportJobState.Cancelled
                    else -> ExportJobState.Running(0f)
                }
                val id = item.getString("id")
                entries[id] = Entry(
                    request = request,
                    job = ExportJob(id, request.title, item.getLong("started"), state),
                    updated = item.getLong("updated"),
                )
            }
        }
        /**
         * Files left by cancelled jobs are removed again each time the registry is built.
         */
        entries.values.filter { it.job.state is ExportJobState.Cancelled }.forEach {
            (exporter as? LocalAudioExporter)?.removeJobFiles(it.job.id)
        }
        /**
         * Pruning before publish keeps expired entries from being written back to storage.
         */
        prune()
        publish()
        // Jobs restored as running are enqueued again under their unique work name.
        entries.values.filter { it.job.state is ExportJobState.Running }.forEach { enqueue(it.job.id) }

        // Every minute, drop expired finished jobs and republish the list.
        scope.launch {
            while (isActive) {
                delay(60_000L)
                // The loop runs on scope's threads concurrently with start, cancel and update, so
                // it takes the same monitor they use.
                synchronized(this@AndroidExportJobs) {
                    prune()
                    publish()
                }
            }
        }
    }

    @Synchronized
    override fun start(request: ExportRequest): String {
        prune()
        // Segment ids [5, 2, 5] become [2, 5], so requests that differ only in order or repeats
        // match an existing running job, whose id is returned instead of starting another export.
        // The title and flags must match as well.
        val canonical = request.copy(segmentIds = request.segmentIds.distinct().sorted())
        entries.values.firstOrNull { it.request == canonical && it.job.state is ExportJobState.Running }
            ?.let { return it.job.id }
        val id = UUID.randomUUID().toString()
        entries[id] = Entry(canonical, ExportJob(id, request.title, now(), ExportJobState.Running(0f)), now())
        // The new entry is persisted before scheduling, so storage already holds it when the work
        // is queued.
        publish()
        try {
            enqueue(id)
        } catch (error: Exception) {
            // If scheduling throws, the job is marked Failed instead of staying Running with no
            // work behind it; the id is still returned.
            update(id, ExportJobState.Failed("无法安排后台导出，请重试"))
        }
        return id
    }

    @Synchronized
    override fun cancel(id: String) {
        val entry = entries[id] ?: return
        // Only Running jobs can be cancelled. The state changes before stop, so a collecting run
        // sees a non-running job on its next update and throws.
        if (entry.job.state !is ExportJobState.Running) return
        update(id, ExportJobState.Cancelled)
        stop(id)
        (exporter as? LocalAudioExporter)?.removeJobFiles(id)
        ExportNotifications.clear(context, id)
    }

    @Synchronized
    override fun dismiss(id: String) {
        // Running jobs cannot be dismissed; an unknown id only republishes.
        if (entries[id]?.job?.state is ExportJobState.Running) return
        entries.remove(id)
        publish()
        ExportNotifications.clear(context, id)
    }

    internal companion object {
        private const val PREFERENCE_NAME = "export-jobs"
        private const val KEY_JOBS = "jobs"
        private fun workName(id: String) = "audio-export-$id"

        private fun enqueueWork(context: Context, id: String) {
            // KEEP leaves queued or running work with the same name in place, so the re-enqueue at
            // start-up does not duplicate pending work.
            WorkManager.getInstance(context).enqueueUniqueWork(
                workName(id),
                ExistingWorkPolicy.KEEP,
                workRequest(id),
            )
        }

        /**
         * Requests expedited execution and falls back to ordinary work when the expedited quota is
         * used up.
         */
        internal fun workRequest(id: String): OneTimeWorkRequest =
            OneTimeWorkRequestBuilder<AudioExportWorker>()
                .setInputData(workDataOf("export-id" to id))
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .addTag("audio-export")
                .build()
    }

    @Synchronized
    internal fun job(id: String): ExportJob? = entries[id]?.job

    // Returns null once the job has left Running, which run treats as having nothing to export.
    @Synchronized
    private fun request(id: String): ExportRequest? =
        entries[id]?.takeIf { it.job.state is ExportJobState.Running }?.request

    internal fun update(id: String, state: ExportJobState): Boolean {
        synchronized(this) {
            val current = entries[id] ?: return false
            // Final states cannot be changed: unknown or finished ids return false, and run relies
            // on that to detect a lost race with cancel.
            if (current.job.state !is ExportJobState.Running) return false
            entries[id] = current.copy(job = current.job.copy(state = state), updated = now())
            publish()
            return true
        }
    }

    internal suspend fun run(id: String, progress: suspend (ExportJob) -> Unit): Boolean {
        // For a job that is not running, the result is true only if it is already Done, so
        // repeated work for a finished export reports success without exporting again.
        val request = request(id) ?: return job(id)?.state is ExportJobState.Done
        var result: ExportJobState? = null
        var lastReport = 0L
        try {
            // LocalAudioExporter receives the job id, which ties its output to removeJobFiles for
            // cleanup.
            val run = (exporter as? LocalAudioExporter)?.exportIn(request, id) ?: exporter.export(request)
            run.collect { update ->
                currentCoroutineContext().ensureActive()
                if (job(id)?.state !is ExportJobState.Running) {
                    throw CancellationException("导出已取消")
                }
                when (update) {
                    is ExportProgress.Working -> {
                        val current = SystemClock.elapsedRealtime()
                        // Reports the first update, then at most one per second, plus a fraction
                        // of exactly 1. Updates at 0, 400 and 1100 ms are reported at 0 and 1100.
                        if (lastReport == 0L || current - lastReport >= 1_000L || update.fraction == 1f) {
                            lastReport = current
                            update(id, ExportJobState.Running(update.fraction))
                            job(id)?.let { progress(it) }
                        }
                    }
                    is ExportProgress.Done -> result = ExportJobState.Done(update.files)
                    is ExportProgress.Failed -> result = ExportJobState.Failed(update.message)
                }
            }
            // An exporter that finishes without Done or Failed is recorded as failed.
            val completed = result ?: ExportJobState.Failed("导出未生成结果，请重试")
            // If the job is no longer running, discard whatever the export produced.
            if (!update(id, completed)) {
                (result as? ExportJobState.Done)?.files?.forEach(File::delete)
                (exporter as? LocalAudioExporter)?.removeJobFiles(id)
                // The job was cancelled or finished elsewhere while exporting, so the output has
                // already been deleted and the result is ignored.
                return false
            }
            return completed is ExportJobState.Done
        } catch (error: CancellationException) {
            // Output of a job already committed as Done is kept. The exception is rethrown so
            // coroutine cancellation still propagates.
            if (job(id)?.state !is ExportJobState.Done) {
                // Remove produced output unless the job was already committed as done.
                (result as? ExportJobState.Done)?.files?.forEach(File::delete)
                (exporter as? LocalAudioExporter)?.removeJobFiles(id)
            }
            throw error
        } catch (error: Exception) {
            // Other errors become Failed with their message; this is ignored if the job has
            // already left Running.
            update(id, ExportJobState.Failed(error.message ?: "导出失败，请重试"))
            return false
        }
    }

    private fun prune() {
        entries.entries.removeAll {
            // Only finished jobs expire, 86,400,000 ms after their last update; Running entries
            // are never pruned.
            it.value.job.state !is ExportJobState.Running &&
                it.value.updated < now() - 24 * 60 * 60 * 1_000L
        }
    }

    // Callers hold the monitor. The flow is updated only after commit succeeds; a failed commit
    // throws IllegalStateException from check.
    private fun publish() {
        val array = JSONArray()
        entries.values.forEach { entry ->
            val job = entry.job
            val json = JSONObject()
                .put("id", job.id)
                .put("title", job.title)
                .put("started", job.startedAt)
                .put("updated", entry.updated)
                .put("segments", JSONArray(entry.request.segmentIds))
                .put("text", entry.request.includeText)
                .put("srt", entry.request.includeSrt)
                .put("media", entry.request.skipMedia)
            // Uses the same state strings that init parses; Running progress is not stored.
            when (val state = job.state) {
                is ExportJobState.Running -> json.put("state", "running")
                is ExportJobState.Done -> json.put("state", "done")
                    .put("files", JSONArray(state.files.map { it.path }))
                is ExportJobState.Failed -> json.put("state", "failed").put("message", state.message)
                ExportJobState.Cancelled -> json.put("state", "cancelled")
            }
            array.put(json)
        }
        // Saved synchronously; a failed write is reported as an error.
        check(prefs.edit().putString(KEY_JOBS, array.toString()).commit()) { "无法保存导出任务" }
        // The flow is sorted by start time, newest first, whatever the map order.
        mutableJobs.value = entries.values.map { it.job }.sortedByDescending { it.startedAt }
    }
}
