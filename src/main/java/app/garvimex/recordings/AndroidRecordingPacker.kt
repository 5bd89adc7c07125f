/*
 * Keeps one recordings pack job at a time and runs it in a worker. start() saves the job's range
 * and options in preferences under a fresh id, sets it Running and enqueues the worker. The worker
 * calls run(), which reads that request back, writes the zip and moves [current] to Done, or to
 * Failed through fail(). cancel() and run() share [current]: a cancel sets Cancelled, and run()
 * checks for that before and after its slow steps, so a cancelled job deletes its folder instead
 * of reporting Done.
 */
package app.garvimex.recordings

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Packs the recordings of a range into a zip in the cache, in a [RecordingPackWorker]. One job at
 * a time: its request is kept in the "recording-pack" preferences so the worker finds it after a
 * restart, and its state is [current].
 */
class AndroidRecordingPacker(
    private val context: Context,
    private val sources: RecordingSources,
    scope: CoroutineScope,
    private val enqueue: (String) -> Unit = { id ->
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK, ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<RecordingPackWorker>()
                .setInputData(workDataOf("id" to id))
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build(),
        )
    },
) : RecordingPacker {
    // Holds at most one request, because start() clears every key before it saves a new one.
    private val prefs = context.getSharedPreferences("recording-pack", Context.MODE_PRIVATE)
    // Each job writes into its own subfolder here, named by its id.
    private val directory = File(context.cacheDir, "recording-packs")
    private val days = MutableStateFlow<List<LocalDate>>(emptyList())
    override val availableDays: StateFlow<List<LocalDate>> = days.asStateFlow()
    // The id of the latest job and its state; null until a job starts in this process.
    private val state = MutableStateFlow<Pair<String, RecordingPackState>?>(null)
    override val current: StateFlow<Pair<String, RecordingPackState>?> = state.asStateFlow()

    init {
        scope.launch(Dispatchers.IO) {
            // Every day that has a recording, newest first, with duplicates removed.
            days.value = sources.metadata(exclusions = false).map { it.day }.distinct().sortedDescending()
        }
    }

    override suspend fun estimate(range: RecordingRange, options: RecordingPackOptions): RecordingPackEstimate =
        withContext(Dispatchers.IO) {
            RecordingZip.estimate(RecordingZip.select(sources.metadata(options.skipMedia), range, options))
        }

    override fun start(range: RecordingRange, options: RecordingPackOptions): String {
        require(range.startMillis() <= range.endMillis()) { "开始时间不能晚于结束时间" }
        // One pack at a time: the previous one's files go.
        state.value?.first?.let { File(directory, it).deleteRecursively() }
        val id = UUID.randomUUID().toString()
        val request = JSONObject()
            .put("from", range.from.toString()).put("to", range.to.toString())
            .put("fromTime", range.fromTime.toString()).put("toTime", range.toTime.toString())
            .put("withText", options.withText).put("skipMedia", options.skipMedia)
        // commit() writes at once and reports whether it worked, so a failed save throws before
        // any work is enqueued.
        check(prefs.edit().clear().putString(id, request.toString()).commit()) { "无法保存打包任务" }
        // State is set before the enqueue, so the caller sees Running even before the worker
        // starts.
        state.value = id to RecordingPackState.Running(0f, 0, 0)
        enqueue(id)
        return id
    }

    override fun cancel(id: String) {
        // Only a running job that is the current one can be cancelled; a finished, failed or
        // replaced id is ignored.
        if (state.value?.first != id || state.value?.second !is RecordingPackState.Running) return
        state.value = id to RecordingPackState.Cancelled
        WorkManager.getInstance(context).cancelUniqueWork(WORK)
        File(directory, id).deleteRecursively()
    }

    override fun shareUri(id: String): Uri =
        FileProvider.getUriForFile(context, context.packageName + ".files", checkNotNull(fileOf(id)) { "打包文件已不存在" })

    private fun fileOf(id: String): File? = File(directory, id).listFiles()?.firstOrNull { it.extension == "zip" }

    private fun request(id: String): Pair<RecordingRange, RecordingPackOptions>? {
        // Null when start() never saved this id or a later start() cleared it.
        val json = prefs.getString(id, null)?.let(::JSONObject) ?: return null
        return RecordingRange(
            LocalDate.parse(json.getString("from")), LocalDate.parse(json.getString("to")),
            LocalTime.parse(json.getString("fromTime")), LocalTime.parse(json.getString("toTime")),
        ) to RecordingPackOptions(json.getBoolean("withText"), json.getBoolean("skipMedia"))
    }

    /**
     * Writes the zip of job [id], calling [progress] after each state change; false when the job is
     * unknown or was cancelled. A failure throws, for the worker to retry.
     */
    suspend fun run(id: String, progress: suspend () -> Unit): Boolean = withContext(Dispatchers.IO) {
        val (range, options) = request(id) ?: return@withContext false
        // The job was cancelled before loading began. A null state, such as after a restart, lets
        // the job go on.
        if (state.value?.let { it.first == id && it.second !is RecordingPackState.Running } == true) return@withContext false
        val rows = RecordingZip.select(
            if (options.withText) sources.load() else sources.metadata(options.skipMedia), range, options,
        )
        // An empty selection throws, so the worker retries or fails instead of writing an empty
        // zip.
        check(rows.isNotEmpty()) { "所选时间内没有录音" }
        // The same check again, because a cancel can arrive while the rows are loading.
        if (state.value?.let { it.first == id && it.second !is RecordingPackState.Running } == true) return@withContext false
        // Clears what an earlier attempt at this job left behind.
        val folder = File(directory, id).apply { deleteRecursively(); mkdirs() }
        val target = File(folder, RecordingZip.name(range))
        state.value = id to RecordingPackState.Running(0f, 0, rows.size)
        progress()
        target.outputStream().buffered().use { output ->
            RecordingZip.write(output, rows, options.withText) { done ->
                val before = state.value
                if (before?.first == id && before.second is RecordingPackState.Running) {
                    // compareAndSet leaves a Cancelled state that arrived after the read
                    // untouched. For example, with 40 rows and done = 10, the fraction is 0.25.
                    state.compareAndSet(before, id to RecordingPackState.Running(done.toFloat() / rows.size, done, rows.size))
                }
                progress()
            }
        }
        // The state left Running during writing, for example after a cancel, so the partial zip is
        // removed.
        if (state.value?.second !is RecordingPackState.Running) {
            folder.deleteRecursively()
            return@withContext false
        }
        state.value = id to RecordingPackState.Done(target.name, target.length(), rows.size)
        true
    }

    fun fail(id: String, message: String) {
        // Sets Failed whatever the state was before, and drops the job's files.
        state.value = id to RecordingPackState.Failed(message)
        File(directory, id).deleteRecursively()
    }

    private companion object {
        const val WORK = "recording-pack"
    }
}
