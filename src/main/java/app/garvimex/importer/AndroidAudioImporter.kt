/*
 * Keeps a persistent queue of shared audio files waiting to be imported. Each content URI is
 * copied into a cache directory under a random UUID, and its metadata is stored as a JSON array in
 * SharedPreferences. The queue is exposed as two StateFlows: pending entries (not yet started) and
 * progress. Caller-side changes (start, startBatch, discard) go onto an unlimited channel, and a
 * single IO coroutine runs them in order. Worker-side calls (next, update, finish, cancel, dual)
 * lock the importer directly. Every change ends in save(), which commits the prefs and then
 * refreshes both flows.
 */
package app.garvimex.importer

import android.content.Context
import android.net.Uri
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.garvimex.appDisplayName
import app.garvimex.transcribe.TranscribeSource
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * The inspect, describe and enqueue parameters default to ImportMedia probes and WorkManager
 * scheduling, so they can be swapped out when constructing the importer.
 */
class AndroidAudioImporter(
    internal val context: Context,
    private val scope: CoroutineScope,
    internal val inspect: (File) -> AudioMetadata = ImportMedia(context)::inspect,
    internal val describe: (Uri) -> SharedAudio = ImportMedia(context)::shared,
    private val enqueue: () -> Unit = { Companion.enqueue(context) }
) : AudioImporter {
    // Holds one copied file per entry, named by the entry id; see file().
    private val root = File(context.cacheDir, "import").apply { mkdirs() }
    private val prefs = context.getSharedPreferences("imports", Context.MODE_PRIVATE)
    // Loaded once at construction and guarded by this object's monitor. If any item fails to parse
    // (a missing required key or an unknown enum name), the whole list falls back to empty. Items
    // whose id is not a UUID are dropped.
    internal val entries = runCatching {
        val array = JSONArray(prefs.getString("entries", "[]"))
        (0 until array.length()).map {
            val item = array.getJSONObject(it)
            ImportEntry(
                PendingImport(
                    item.getString("id"),
                    ImportInfo(
                        item.getString("name"), item.getLong("duration"),
                        if (item.isNull("suggested")) null else item.getLong("suggested")
                    )
                ),
                if (item.isNull("start")) null else item.getLong("start"),
                item.optBoolean("cancelled"),
                item.optString("asr").takeIf(String::isNotBlank)?.let(TranscribeSource::valueOf),
                item.optString("kind").takeIf(String::isNotBlank)?.let(ImportKind::valueOf),
                item.optString("source"),
                if (item.isNull("dual")) null else item.getBoolean("dual"),
                item.optInt("channels", 1),
                item.optString("recordKey").takeIf(String::isNotBlank),
                item.optString("recordName").takeIf(String::isNotBlank),
                if (item.isNull("recordStart")) null else item.getLong("recordStart"),
                if (item.isNull("recordEnd")) null else item.getLong("recordEnd"),
            )
        }.filter { entry -> runCatching { UUID.fromString(entry.pending.id) }.isSuccess }.toMutableList()
    }.getOrDefault(mutableListOf())
    // Pending means startAt is still null, i.e. the user has not yet chosen a start time.
    private val _pending =
        MutableStateFlow(entries.filter { entry -> entry.startAt == null }.map { entry -> entry.pending })
    override val pending = _pending.asStateFlow()
    // At startup nothing is active yet, so every started entry counts as queued.
    private val _progress =
        MutableStateFlow(
            ImportProgress(
                running = false, fileName = null, percent = 0,
                queued = entries.count { entry -> entry.startAt != null }, segments = 0, error = null
            )
        )
    override val progress = _progress.asStateFlow()

    // 队列变更经单个消费协程按序执行并落盘，调用方只入队、即时返回。
    private val commands = Channel<() -> Unit>(Channel.UNLIMITED)

    init {
        // A failing command only sets the progress error; the loop keeps consuming later commands.
        scope.launch(Dispatchers.IO) {
            for (command in commands) {
                try {
                    command()
                } catch (exception: Exception) {
                    reportError("导入队列保存失败，请重新打开${appDisplayName}重试")
                }
            }
        }
        // Removes copies whose ids never reached the saved list, for example when the app stopped
        // between copying and save(). The import-pcm directory is wiped entirely.
        File(context.cacheDir, "import-pcm").deleteRecursively()
        root.listFiles()
            ?.filter { file -> entries.none { entry -> entry.pending.id == file.name } }
            ?.forEach { dir -> dir.deleteRecursively() }
        // 有已排队的条目时重新调度后台任务。
        if (entries.any { entry -> entry.startAt != null }) enqueue()
    }

    internal fun file(id: String) = File(root, id)

    @Synchronized
    internal fun save() {
        // Rewrites the whole list on every call. Nulls are written as JSONObject.NULL, while
        // optional strings and enums are written as "". The loader turns "" back into null through
        // its isNotBlank checks.
        val saved = prefs.edit()
            .putString(
                "entries", JSONArray(
                    entries.map { value ->
                        JSONObject().apply {
                            put("id", value.pending.id); put("name", value.pending.info.displayName)
                            put("duration", value.pending.info.durationMillis)
                            put("suggested", value.pending.info.suggestedStartAt ?: JSONObject.NULL)
                            put("recordKey", value.recordKey ?: "")
                            put("recordName", value.recordName ?: "")
                            put("recordStart", value.recordStart ?: JSONObject.NULL)
                            put("recordEnd", value.recordEnd ?: JSONObject.NULL)
                            put("kind", value.kind?.name ?: "")
                            put("source", value.source)
                            put("dual", value.dual ?: JSONObject.NULL)
                            put("channels", value.channels)
                            put("start", value.startAt ?: JSONObject.NULL)
                            put("cancelled", value.cancelled)
                            put("asr", value.asr?.name ?: "")
                        }
                    }
                ).toString()
            ).commit()
        // 持久化失败时抛出，不改动可见状态。
        check(saved) { "无法保存导入队列" }
        // The flows change only after commit() has returned true.
        _pending.value =
            entries.filter { it.startAt == null }.map { it.pending }
        // The entry being processed is not counted. For example, 3 started entries with one of
        // them active gives queued = 2.
        _progress.value = _progress.value.copy(
            queued = entries.count { it.startAt != null && it.pending.id != active }
        )
    }

    // 以随机UUID作标识；拷贝与探测完成后才落盘，崩溃只留未登记的零散文件，重启即删。
    override suspend fun receive(uris: List<Uri>): List<Result<PendingImport>> = withContext(Dispatchers.IO) {
        // Each URI is handled on its own, so one failure yields a failure Result at that position
        // without stopping the rest.
        uris.map { uri ->
            val id = UUID.randomUUID().toString()
            val target = file(id)
            try {
                if (uri.scheme != "content") throw ImportFailure("请从录音机或文件应用分享音频")
                val stream = context.contentResolver.openInputStream(uri) ?: throw ImportFailure("无法读取录音，请重新分享")
                stream.use { source ->
                    target.outputStream().use { sink ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            coroutineContext.ensureActive()   // 逐块拷贝期间响应取消
                            val count = source.read(buffer)
                            if (count < 0) break
                            sink.write(buffer, 0, count)
                        }
                    }
                }
                // The copy has to finish first, because inspect probes the copied file rather than
                // the URI.
                val shared = describe(uri)
                val metadata = inspect(target)
                val info = ImportInfo(
                    shared.name, metadata.duration,
                    suggestedStart(metadata.date, shared.modified, metadata.duration)
                )
                val pending = PendingImport(id, info)
                // Adding the entry and saving happen under one lock, so no other change can be
                // saved in between. If save fails, the added entry is removed again.
                synchronized(this@AndroidAudioImporter) {
                    entries += ImportEntry(pending, source = shared.source, channels = metadata.channels)
                    try {
                        save()
                    } catch (exception: Exception) {
                        entries.removeAll { it.pending.id == id }   // 落盘失败立即撤销，避免退出后出现幽灵条目
                        throw exception
                    }
                }
                Result.success(pending)
            } catch (exception: Exception) {
                // Runs on every failure, cancellation included, so the random-id copy never
                // outlives a failed attempt.
                target.delete()
                if (exception is CancellationException) throw exception   // 退出时透传中断，不把协程取消误报成读取失败
                Result.failure(
                    ImportFailure(
                        when (exception) {
                            is ImportFailure -> exception.message!!
                            is SecurityException -> "读取权限已失效，请重新分享"
                            else -> "无法读取或保存录音，请检查可用空间后重新分享"
                        }
                    )
                )
            }
        }
    }

    override fun start(id: String, startAt: Long) = start(id, startAt, null)

    override fun start(id: String, startAt: Long, asr: TranscribeSource?) =
        startKind(id, startAt, asr, ImportKind.Normal)

    // Only an entry that is still pending can be started, so a repeated call does nothing. The
    // entry moves to the end of the list. Because next() returns the first started entry, imports
    // run in the order start was called.
    internal fun startKind(id: String, startAt: Long, asr: TranscribeSource?, kind: ImportKind) {
        commands.trySend {
            try {
                synchronized(this) {
                    val index = entries.indexOfFirst { value ->
                        value.pending.id == id && value.startAt == null
                    }
                    if (index < 0) return@trySend
                    val entry = entries.removeAt(index)
                    entries += entry.copy(startAt = startAt, asr = asr, kind = kind)
                    save()
                }
                // Runs outside the lock. Because the unique work is APPEND_OR_REPLACE, each
                // successful start adds a worker run.
                enqueue()
            } catch (exception: Exception) {
                reportError("导入排队失败，请重新打开${appDisplayName}重试")
            }
        }
    }

    // Starts several pending files as grouped recordings in a single save.
    internal fun startBatch(
        groups: List<List<ImportKindPolicy.BatchFile>>,
        asr: TranscribeSource?,
        kind: ImportKind,
    ) {
        commands.trySend {
            synchronized(this) {
                // 校验与落盘在同一临界区：任一文件已不在待定队列时整批放弃。
                val files = groups.flatten()
                // All or nothing: if any file is gone or already started, no entry in the batch
                // changes.
                if (files.any {
                        entries.none { entry -> entry.pending.id == it.id && entry.startAt == null }
                    }) return@trySend
                for (group in groups) {
                    // The first file's id becomes the recordKey that groupRemaining and
                    // groupEntries match on.
                    val key = group.first().id
                    val name = group.joinToString("、") { file ->
                        entries.first { it.pending.id == file.id }.pending.info.displayName
                    }
                    // Gives the group's time span. For files (start 1000, duration 500) and (start
                    // 1200, duration 800), recordStart is 1000 and recordEnd is max(1500, 2000) =
                    // 2000.
                    val groupStart = group.minOf { it.start }
                    val groupEnd = group.maxOf { it.start + it.duration }
                    for (file in group) {
                        val entry = entries.first { it.pending.id == file.id }
                        entries.remove(entry)
                        entries += entry.copy(
                            startAt = file.start, asr = asr, kind = kind, recordKey = key,
                            recordName = name, recordStart = groupStart, recordEnd = groupEnd,
                        )
                    }
                }
                // Unlike startKind, a failing save here has no local catch. The consumer loop
                // reports it as a queue save error.
                save()
            }
            enqueue()
        }
    }

    // Tells whether another started entry still belongs to the same group. An ungrouped entry's
    // key is its own id.
    @Synchronized
    internal fun groupRemaining(key: String, except: String) = entries.any { value ->
        value.pending.id != except && value.startAt != null &&
                (value.recordKey ?: value.pending.id) == key
    }

    @Synchronized
    internal fun groupEntries(key: String) =
        entries.filter { value -> (value.recordKey ?: value.pending.id) == key }

    // 临时文件删除成功后才移出队列。
    override fun discard(id: String) {
        // The temp file is removed first. If delete() returns false but the file no longer exists,
        // the step still passes. If the file is still there, check throws inside the consumer, the
        // entry stays, and the error is reported.
        commands.trySend {
            synchronized(this) {
                if (entries.none { value ->
                        value.pending.id == id && value.startAt == null
                    }
                ) return@trySend   // 已开始处理的条目不可丢弃
                if (!file(id).delete()) check(!file(id).exists()) { "临时录音删除失败" }
                entries.removeAll { it.pending.id == id }
                save()
            }
        }
    }

    @Synchronized
    internal fun entry(id: String) = entries.firstOrNull { value -> value.pending.id == id }

    @Throws(ImportFailure::class, IOException::class)
    internal suspend fun dual(id: String): Boolean {
        // A stored dual flag is returned without decoding again.
        val entry = entry(id) ?: throw ImportFailure("导入文件已不存在")
        entry.dual?.let { return it }
        val evidence = StereoEvidence()
        // Only 2-channel files are decoded, and only up to 90000 ms of samples. For other channel
        // counts, evidence.distinct() is taken on an evidence object that received no samples.
        if (entry.channels == 2) {
            // The decode runs without the lock, so queue commands and worker calls are not blocked
            // during the probe.
            ImportDecoder().decode(file(id), limitMillis = 90000L, onSamples = evidence::accept) {}
        }
        val value = evidence.distinct()
        // 条目在探测期间被移除时丢弃结果，不为已删文件写回标志。
        synchronized(this) {
            val index = entries.indexOfFirst { it.pending.id == id }
            if (index >= 0) {
                entries[index] = entries[index].copy(dual = value)
                save()
            }
        }
        return value
    }

    @Synchronized
    internal fun next() = entries.firstOrNull { value -> value.startAt != null }

    @Synchronized
    internal fun cancel(id: String) {
        val index = entries.indexOfFirst { value -> value.pending.id == id }
        if (index >= 0) {
            entries[index] = entries[index].copy(cancelled = true)
            save()
        }
    }

    // 条目已不存在时也视为已取消。
    @Synchronized
    internal fun isCancelled(id: String) = entries.firstOrNull { value ->
        value.pending.id == id
    }?.cancelled != false

    // Records id as the active entry, so save() and the queued count here leave it out of the
    // waiting total.
    @Synchronized
    internal fun update(id: String, percent: Int, segments: Int) {
        active = id
        val name = entries.firstOrNull { value ->
            value.pending.id == id
        }?.pending?.info?.displayName
        _progress.value = ImportProgress(
            running = true, fileName = name, percent = percent,
            queued = entries.count {
                it.startAt != null && it.pending.id != id
            }, segments = segments, error = null
        )
    }

    // The file is deleted before the entry is removed. If the file cannot be removed, check
    // throws, and the entry stays queued with the prefs unchanged.
    @Synchronized
    internal fun finish(id: String, error: String?) {
        if (!file(id).delete()) check(!file(id).exists()) { "临时录音删除失败" }
        entries.removeAll { it.pending.id == id }
        active = null
        _progress.value = _progress.value.copy(
            running = false, percent = if (error == null) 100 else _progress.value.percent,
            error = error
        )
        // Saved after active is cleared, so the recomputed queued count covers every remaining
        // started entry.
        save()
    }

    @Synchronized
    internal fun interrupted() {
        active = null
        _progress.value = _progress.value.copy(
            running = false,
            error = "导入已中断，系统将恢复任务"
        )
    }

    // The id of the entry currently being processed. Only update() sets it to an id; finish() and
    // interrupted() clear it.
    private var active: String? = null

    @Synchronized
    private fun reportError(message: String) {
        _progress.value = _progress.value.copy(error = message)
    }

    companion object {
        internal fun enqueue(context: Context) {
            // All imports share the unique name "audio-import". APPEND_OR_REPLACE chains a new
            // request after existing work, and failed runs retry with exponential backoff starting
            // at 30 seconds.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "audio-import", ExistingWorkPolicy.APPEND_OR_REPLACE,
                OneTimeWorkRequest.Builder(ImportWork::class.java).setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS
                ).build()
            )
        }
    }
}
