/*
 * Records speech segments as 16 kHz, 16-bit little-endian PCM spool files, recovers leftovers at
 * startup, encodes finished ones into dated storage through the DAO, and deletes segments on
 * request. Each sink writes a ".recording" file whose base name "<startMs>_<uuid>" is shared by
 * ".source", ".playback" and ".confirmed" sidecars. On a kept end it renames the file to ".pcm"
 * and queues it. One IO coroutine from init first resolves old recordings, completes ready, then
 * saves backlog ".pcm" files and then queued ones. The encoding mutex serializes saving with
 * withRecentDeletion, and a persisted discarded set keeps deletions pending until every file is
 * gone.
 */
package app.garvimex.capture

import android.content.Context
import android.util.AtomicFile
import android.util.Log
import app.garvimex.AppGraph
import app.garvimex.audio.SegmentEncoder
import app.garvimex.data.CaptureDao
import app.garvimex.data.SegmentEntity
import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 录音片段的暂存、编码入库与删除。
 */
class SegmentFiles(
    private val context: Context,
    private val dao: CaptureDao,
    scope: CoroutineScope
) : SegmentSinks {
    // 录制中与待保存片段的暂存目录
    private val spool = File(context.filesDir, "segment-spool").apply { mkdirs() }
    // 串行化片段保存与删除
    private val encoding = Mutex()
    /**
     * Holds the base names marked for deletion; being persisted, an interrupted deletion is picked
     * up again by a later recovery or save pass.
     */
    private val discardedPrefs = context.getSharedPreferences("privacy-spool", Context.MODE_PRIVATE)
    /**
     * Guards the read-modify-write of the discarded set, which both sink callers and the IO
     * coroutine perform.
     */
    private val discardLock = Any()

    /**
     * Completed once startup recovery of ".recording" files ends, or failed with its exception;
     * awaitReady and withRecentDeletion wait on it.
     */
    private val ready = CompletableDeferred<Unit>()
    /**
     * Unlimited capacity, so the trySend in end is not refused for lack of room; drained only
     * after the ".pcm" backlog.
     */
    private val queue = Channel<File>(Channel.UNLIMITED)

    /** 有新片段入库且未被跳过时调用。 */
    @Volatile
    var onSaved: (suspend () -> Unit)? = null

    /** 返回一个 SpeechSegmenter.Sink, 其中epoch单位是ms */
    override fun sink(
        epoch: Long,
        sourceId: String,
        minSpeechSamples: Int
    ): SpeechSegmenter.Sink = object : SpeechSegmenter.Sink {
        // Per-sink state for the one segment open between begin and end.
        private var file: File? = null
        private var output: OutputStream? = null
        private var playbackSamples = 0L
        // Starting at -1000 makes the first playback call at 0 ms save at once, since 0 - (-1000)
        // >= 1000.
        private var savedMillis = -1_000L

        override fun playback(samples: Long) {
            playbackSamples = samples
            // Converts samples to ms at 16 kHz, e.g. 24,000 samples gives 1,500 ms, so the
            // snapshot is rewritten at most once per second of progress.
            val millis = samples * 1000 / 16_000
            if (millis - savedMillis >= 1_000) savePlayback()
        }

        // Writes "millis:skip" through AtomicFile so a crash leaves either the old or the new
        // snapshot; does nothing outside begin..end.
        private fun savePlayback() {
            val current = file ?: return
            val millis = playbackSamples * 1000 / 16_000
            // 播放行为以保存时的设置定格记录，之后的原始音频回放才能按当时的偏好判断
            val skip = context.getSharedPreferences("transcribe", Context.MODE_PRIVATE).getBoolean("skipPlayback", true)
            val store = AtomicFile(File(spool, "${current.nameWithoutExtension}.playback"))
            val out = store.startWrite()
            try {
                val content = "$millis:$skip".toByteArray()
                out.write(content)
                store.finishWrite(out)
            }
            catch (e: Exception) {
                // Drops the temporary write and rethrows; savedMillis stays unchanged, so the next
                // playback call tries again.
                store.failWrite(out)
                throw e
            }
            savedMillis = millis
        }

        override fun begin(startSample: Long) {
            // Converts the start sample to wall-clock ms, e.g. startSample 8,000 adds 500 ms to
            // epoch; this number leads the base name and is parsed back by save and the deletion
            // code.
            val start = epoch + startSample * 1000 / 16_000
            val current = File(spool, "${start}_${UUID.randomUUID()}.recording").also { file = it }
            // Written before any audio so recovery and readSourceId can find the source for this
            // base.
            File(spool, "${current.nameWithoutExtension}.source").writeText(sourceId)
            output = current.outputStream().buffered()
            playbackSamples = 0
            savedMillis = -1_000
        }

        override fun write(samples: ShortArray) {
            // Two bytes per sample, little-endian; 160 samples become 320 bytes. Calling write
            // before begin fails on output!!.
            val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            bytes.asShortBuffer().put(samples)
            output!!.write(bytes.array())
        }

        override fun confirmed() {
            // Flushes buffered audio before writing the marker, so the length check at recovery
            // sees the confirmed samples.
            output!!.flush()
            // 记下最短语音样本数，启动恢复时据此判断录音是否完整
            File("${file!!.path}.confirmed").writeText(minSpeechSamples.toString())
        }

        // Closes the stream first, and the final savePlayback runs before file is cleared because
        // savePlayback returns early on a null file.
        override fun end(endSample: Long, keep: Boolean) {
            output?.close()
            output = null
            val current = file ?: return
            savePlayback()
            file = null
            if (!keep) {
                // Marks before removing, so anything removeDiscarded cannot delete stays listed
                // for a later pass.
                markDiscarded(setOf(current.nameWithoutExtension))
                removeDiscarded(current.nameWithoutExtension)
            }
            else {
                val saved = File(spool, "${current.nameWithoutExtension}.pcm")
                // After the rename, recovery no longer treats the file as an unfinished recording;
                // its ".recording.confirmed" marker is then obsolete.
                check(current.renameTo(saved))
                File("${current.path}.confirmed").delete()
                // Hands the file to the IO coroutine; check throws if the channel no longer
                // accepts it.
                check(queue.trySend(saved).isSuccess)
            }
        }
    }

        init {
            scope.launch(Dispatchers.IO) {
                try {
                    spool.listFiles()?.filter { it.extension == "recording" }?.forEach { file ->
                        if (isDiscarded(file.nameWithoutExtension)) removeDiscarded(file.nameWithoutExtension)
                        else {
                            val confirmed = File("${file.path}.confirmed")
                            // A marker that is unreadable or not positive falls back to 16,000
                            // samples, one second; the check below compares bytes, so that needs
                            // 32,000 bytes.
                            val minSpeechSamples = confirmed.takeIf { it.isFile }?.readText()?.toIntOrNull()
                                ?.takeIf { it > 0 } ?: 16_000
                            // 有确认文件且长度够的录音才保留，否则整段丢弃
                            if (confirmed.exists() && file.length() >= minSpeechSamples.toLong() * 2)
                                // The marker is removed only after a successful rename, so a
                                // failed rename leaves the recording to be judged again next
                                // start.
                                file.renameTo(File(spool, "${file.nameWithoutExtension}.pcm")).let { if (it) confirmed.delete() }
                            else { file.delete(); confirmed.delete()
                                File(spool, "${file.nameWithoutExtension}.source").delete() }
                        }
                    }
                    // Completes before the backlog is encoded, so awaitReady callers do not wait
                    // on encoding.
                    ready.complete(Unit)
                } catch (e: Exception) { ready.completeExceptionally(e); return@launch }
                // Names begin with the start ms, so sorting by name orders by start time while
                // those prefixes have equal digit counts.
                spool.listFiles()?.filter { it.extension == "pcm" }?.sortedBy { it.name }
                    ?.forEach { saveSafely(it) }
                // Runs until the channel is closed or the scope is cancelled.
                for (pending in queue) saveSafely(pending)
            }
        }

    private fun isDiscarded(base: String): Boolean =
        base in discardedPrefs.getStringSet("discarded", emptySet())!!

    /**
     * Adds to the stored set and commits synchronously; check throws if the mark was not
     * persisted, so no file is deleted without a durable mark. Empty input writes nothing.
     */
    private fun markDiscarded(bases: Set<String>) {
        synchronized(discardLock) {
            if (bases.isNotEmpty()) {
                val discarded = discardedPrefs.getStringSet("discarded", emptySet())!!.toSet() + bases
                check(discardedPrefs.edit().putStringSet("discarded", discarded).commit()) { "无法保存隐私暂存删除标记" }
            }
        }
    }

    private fun deleteFile(file: File) {
        // A false result fails only if the file still exists; any exception is just logged so the
        // remaining files are still tried.
        try { if (!file.delete()) check(!file.exists()) }
        catch (e: Exception) { Log.w("Privacy", "录音暂存文件删除失败") }
    }

    private fun removeDiscarded(base: String) {
        // Matches every spool file whose name up to the first dot is the base: recording, pcm and
        // all sidecars.
        spool.listFiles()?.filter { it.name.substringBefore('.') == base }?.forEach(::deleteFile)
        // A base without a numeric time prefix gets only its spool files removed and keeps its
        // mark.
        val startMs = base.substringBefore('_').toLongOrNull() ?: return
        val zoned = Instant.ofEpochMilli(startMs).atZone(java.time.ZoneId.systemDefault())
        val saved = File(context.filesDir, "segments/${zoned.toLocalDate()}/" +
            "${zoned.format(java.time.format.DateTimeFormatter.ofPattern("HH-mm-ss-SSS"))}_$base")
        // Either encoding may exist, so the same path that save builds is checked with both
        // extensions.
        val encodedFiles = listOf(".ogg", ".m4a").map { File("${saved.path}$it") }
        encodedFiles.forEach(::deleteFile)
        // 仍有文件未删掉时保留删除标记，之后再次清理
        val stillNeeded = spool.listFiles()?.any { it.name.substringBefore('.') == base } == true ||
            encodedFiles.any { it.exists() }
        if (stillNeeded) return
        // The mark is dropped only when nothing for the base remains.
        synchronized(discardLock) {
            val stillDiscarded = discardedPrefs.getStringSet("discarded", emptySet())!!.toSet() - base
            discardedPrefs.edit().putStringSet("discarded", stillDiscarded).commit()
        }
    }

    /** 等待启动时的暂存恢复完成。 */
    suspend fun awaitReady() = ready.await()

    /**
     * Errors other than cancellation are logged and stored with a timestamp as lastSegmentError;
     * the ".pcm" stays in the spool, so the next startup backlog retries it.
     */
    private suspend fun saveSafely(pcm: File) {
        encoding.withLock {
            try { save(pcm) }
            catch (e: Exception) {
                if (e is CancellationException) throw e
                val message = "${System.currentTimeMillis()} " +
                    "片段保存失败，${pcm.name}: ${e.javaClass.simpleName}: ${e.message}"
                context.getSharedPreferences("capture", Context.MODE_PRIVATE)
                    .edit().putString("lastSegmentError", message).commit()
                Log.e("SegmentFiles", message)
            }
        }
    }

    private suspend fun save(pcm: File) {
        if (isDiscarded(pcm.nameWithoutExtension)) {
            removeDiscarded(pcm.nameWithoutExtension)
            return
        }
        // The file may already be gone, e.g. removed by withRecentDeletion before the queue
        // reached it.
        if (!pcm.exists()) return
        // A name without a numeric prefix throws here, which saveSafely records.
        val start = pcm.nameWithoutExtension.substringBefore('_').toLong()
        // Duration from byte length: 48,000 bytes are 24,000 samples, which is 1,500 ms, with
        // integer division.
        val end = start + pcm.length() / 2 * 1000 / 16_000
        val zoned = Instant.ofEpochMilli(start).atZone(java.time.ZoneId.systemDefault())
        val directory = File(context.filesDir, "segments/${zoned.toLocalDate()}")
        check(directory.mkdirs() || directory.isDirectory)
        val target = File(directory, "${zoned.format(
            java.time.format.DateTimeFormatter.ofPattern("HH-mm-ss-SSS"))}_${pcm.nameWithoutExtension}")
        // Reuses a non-empty encoding left by an earlier attempt that failed after encoding,
        // instead of encoding again.
        val encoded = listOf(File("${target.path}.ogg"), File("${target.path}.m4a"))
            .firstOrNull { it.exists() && it.length() > 0 } ?: SegmentEncoder.encode(pcm, target)
        // 录制时写下的播放位置与跳过偏好
        val playbackFile = File(spool, "${pcm.nameWithoutExtension}.playback")
        val snapshot = playbackFile.takeIf { it.exists() }?.readText()?.split(":")
        val playback = snapshot?.firstOrNull()?.toLongOrNull() ?: 0L
        val skipSpan = end - start // 播放时长限定在段时长内
        // E.g. a 1,500 ms segment with a stored position of 2,300 ms counts 1,500 ms; a missing
        // snapshot counts 0.
        val coveredPlayback = playback.coerceIn(0L, skipSpan)
        // The skip preference counts as true unless "false" was recorded, matching the default
        // read in savePlayback.
        val skip = PlaybackPolicy.skip(skipSpan, coveredPlayback, snapshot?.getOrNull(1) != "false")
        val sourceId = readSourceId(pcm)
        val segment = SegmentEntity(
            startAt = start,
            endAt = end,
            sourceId = sourceId,
            path = encoded.absolutePath,
            sizeBytes = encoded.length(),
            status = if (skip) "SkippedPlayback" else "Pending",
            completedAt = if (skip) end else null,
            playbackMillis = coveredPlayback,
            separateSpeakers = if (AppGraph.isAsrSpeedReady) AppGraph.asrSpeed.effectiveSeparateSpeakers(start) else null
        )
        // Spool files are deleted only after the row is stored, so an earlier failure leaves the
        // ".pcm" for a retry.
        dao.segment(segment)
        check(pcm.delete())
        playbackFile.delete()
        File(spool, "${pcm.nameWithoutExtension}.source").delete()
        // Skipped segments do not trigger onSaved.
        if (skip) return
        runCatching { onSaved?.invoke() }
    }

    /**
     * Falls back to "mic" when the source file is missing or blank.
     */
    internal fun readSourceId(pcm: File): String =
        File(spool, "${pcm.nameWithoutExtension}.source")
            .takeIf { it.isFile }?.readText()?.takeIf(String::isNotBlank) ?: "mic"

    /** 在保存锁内执行 block，随后删除起始时间在 [from, until] 内的暂存片段及其编码文件。 */
    suspend fun <T> withRecentDeletion(
        from: Long,
        until: Long,
        block: suspend () -> T
    ): T {
        // Waits for recovery so leftover recordings are settled before the spool is scanned.
        awaitReady()
        return encoding.withLock {
            block().also {
                // Collects bases whose start ms lies in [from, until], ignoring active recordings
                // and their markers, then subtracts bases still recording so an open segment keeps
                // its sidecars; e.g. "1500_a.pcm" and "1500_a.source" with range 1000..2000 yield
                // "1500_a".
                val bases = spool.listFiles().orEmpty()
                    .filter {
                        it.name.substringBefore('_').toLongOrNull()?.let { time ->
                            from <= time && time <= until
                        } == true &&
                            it.extension != "recording" &&
                            !it.name.endsWith(".recording.confirmed")
                    }
                    .map { it.name.substringBefore('.') }
                    .toSet() - spool.listFiles().orEmpty()
                    .filter { it.extension == "recording" }
                    .map { it.nameWithoutExtension }.toSet()
                // Marks all bases before removing any, so an interruption leaves them pending for
                // a later pass.
                markDiscarded(bases)
                bases.forEach(::removeDiscarded)
            }
        }
    }
}
