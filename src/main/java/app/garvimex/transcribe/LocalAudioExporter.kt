/*
 * Merges the decoded audio of the selected recording segments into one m4a file, with 500 ms of
 * silence between segments, and can also write text and SRT transcripts next to it. Sources are
 * loaded, deduplicated and ordered by start time. estimate applies the same arithmetic without
 * writing anything. export runs the job as a flow on the IO dispatcher that reports progress. When
 * a segment cannot be decoded, the merge restarts from the beginning without that segment, and the
 * text is then rendered from the offsets it recorded. Each job owns a directory under the export
 * folder, and the active set, guarded by its own lock, keeps running jobs' directories safe from
 * cleanup and removeJobFiles.
 */
package app.garvimex.transcribe

import app.garvimex.data.TranscribeDao
import java.io.File
import java.io.IOException
import java.util.LinkedHashSet
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import kotlin.io.deleteRecursively
import kotlin.io.writeText
import kotlin.math.max

/** 本地导出实现。 */
internal class LocalAudioExporter(
    private val directory: File,
    private val load: suspend (List<Long>) -> List<ExportSource>,
    internal val decode: suspend (File, suspend (ByteArray) -> Unit) -> Unit,
    internal val sink: (File) -> ExportPcmSink = AacEncoderFactory,
    private val now: () -> Long = System::currentTimeMillis,
    private val speeds: ExportSpeeds = ExportSpeeds(),
    private val record: (String) -> Unit = {},
) : AudioExporter {
    // Directories of jobs that are currently running; every read and write happens while
    // synchronized on this set.
    private val active: MutableSet<File> = LinkedHashSet()

    constructor(
        cacheDir: File,
        dao: TranscribeDao,
        speeds: ExportSpeeds = ExportSpeeds(),
        record: (String) -> Unit = {},
    ) : this(
        directory = File(cacheDir, "exports"),
        load = SegmentEventLoader(dao),
        decode = ExportPcmDecoder::decode,
        speeds = speeds,
        record = record,
    )

    // Ids are deduplicated before loading and sources again by segment id afterwards; ordering by
    // start time with id as tie-break keeps equal start times in a stable order.
    private suspend fun sources(request: ExportRequest): List<ExportSource> =
        load(request.segmentIds.distinct())
            .distinctBy { it.row.segment.id }
            .sortedWith(compareBy({ it.row.segment.startAt }, { it.row.segment.id }))

    // Segment durations are clamped at zero, so three audio segments of 2000, 3000 and -100 ms
    // give 5000 ms plus 2 gaps × 500 = 6000 ms, and bytes = 48000.
    override suspend fun estimate(request: ExportRequest): ExportEstimate =
        withContext(Dispatchers.IO) {
            val all = sources(request)
            val included = all.filter { !(request.skipMedia && it.media) }
            val voice =
                included.filter { it.audio }.sumOf { src ->
                    max(0L, src.row.segment.endAt - src.row.segment.startAt)
                }
            val gaps = max(0, included.count { it.audio } - 1)
            val duration = voice + (gaps * 500L)
            // A source with neither audio nor voice is counted as expired; mediaSkipped is how
            // many sources the skipMedia filter removed.
            ExportEstimate(
                audioSegments = included.count { it.audio },
                textOnly = included.count { it.voice },
                expired = included.count { !it.audio && !it.voice },
                mediaSkipped = all.size - included.size,
                durationMillis = duration,
                bytes = duration * 8,
                etaMillis = speeds.estimate(duration),
            )
        }

    // A fresh random id per call gives each export its own job directory.
    override fun export(request: ExportRequest): Flow<ExportProgress> {
        val id = UUID.randomUUID().toString()
        return exportIn(request, id)
    }

    // The check and the delete run under the same lock that exportIn uses to register, so a
    // running job's directory is never removed here.
    internal fun removeJobFiles(id: String) {
        synchronized(active) {
            val jobDir = File(directory, id)
            if (jobDir !in active) jobDir.deleteRecursively()
        }
    }

    internal fun exportIn(
        request: ExportRequest,
        id: String,
    ): Flow<ExportProgress> =
        flow {
            cleanup()
            val jobDir = File(directory, id)
            // 在 active 锁内创建并登记目录，登记中的目录不会被 cleanup 或 removeJobFiles 删除
            synchronized(active) {
                // Throws IllegalStateException when the same id is already running; leftover
                // contents of a reused id are wiped so the job starts empty.
                check(jobDir !in active)
                jobDir.deleteRecursively()
                check(jobDir.mkdirs()) { "无法创建导出目录" }
                active += jobDir
            }
            // Set only after Done is emitted; the finally block keeps the files only when this is
            // true.
            var finished = false
            var session: ExportPcmSink? = null
            val startedAt = System.nanoTime()
            var decodeNs = 0L
            var encodeNs = 0L
            val unreadable = linkedSetOf<Long>()
            var durationMs = 0L
            var chunks = 0
            try {
                emit(ExportProgress.Working(0f))
                val selected = sources(request).filter { !(request.skipMedia && it.media) }
                check(selected.isNotEmpty()) { "没有可导出的录音段或文字" }
                val fileBase = safeTitle(request.title)
                val audioPath = File(jobDir, "$fileBase.m4a")
                // Maps segment id to its start offset in milliseconds within the merged audio;
                // being empty also means no audio was written.
                val conditions = linkedMapOf<Long, Long>()
                chunks = selected.count { it.audio }
                // Uses the same formula as estimate, so segments that later prove unreadable still
                // count toward the total.
                val totalMs =
                    selected.filter { it.audio }.sumOf { source ->
                        max(0L, source.row.segment.endAt - source.row.segment.startAt)
                    } + max(0, chunks - 1) * 500L
                var reported = 0L
                // 读不出的段记入 unreadable，清掉半成品后从头重新合成
                while (true) {
                    conditions.clear()
                    var written = 0L
                    try {
                        coroutineScope {
                            for (source in selected) {
                                val segment = source.row.segment
                                if (!source.audio || segment.id in unreadable) continue
                                // The sink is opened lazily on the first readable segment, so no
                                // audio file is created when none can be read.
                                val output = session ?: sink(audioPath).also { session = it }
                                if (conditions.isNotEmpty()) {
                                    // 段与段之间补 500ms 静音（16kHz、16 位单声道）
                                    val gap = ByteArray(500 * 16000 / 1000 * 2)
                                    output.append(gap)
                                    written += gap.size / 2
                                }
                                // written counts samples, so 24000 samples give an offset of 1500
                                // ms.
                                conditions[segment.id] = 1000 * written / 16000
                                val decodeStarted = System.nanoTime()
                                var encodeSpent = 0L
                                try {
                                    decode(File(segment.path)) { pcm ->
                                        val encodeStarted = System.nanoTime()
                                        output.append(pcm)
                                        encodeSpent += System.nanoTime() - encodeStarted
                                        written += pcm.size / 2
                                    }
                                } catch (_: IOException) {
                                    throw UnreadableExportSegment(segment.id)
                                } finally {
                                    // Decode time excludes the time spent inside append, which is
                                    // counted as encode time instead.
                                    decodeNs += System.nanoTime() - decodeStarted - encodeSpent
                                    encodeNs += encodeSpent
                                }
                                val doneMs = 1000 * written / 16000
                                // Progress is emitted only when it advances and is capped at 0.99,
                                // so 1 is reported only after the files are written.
                                if (totalMs > 0 && doneMs > reported) {
                                    reported = doneMs
                                    emit(ExportProgress.Working((doneMs.toFloat() / totalMs).coerceAtMost(0.99f)))
                                }
                            }
                        }
                        durationMs = 1000 * written / 16000
                        break
                    } catch (skipped: UnreadableExportSegment) {
                        unreadable += skipped.segmentId
                        // The partial file is discarded so the next pass writes a new one from the
                        // start; if deletion fails, the job aborts.
                        session?.close()
                        session = null
                        if (audioPath.exists() && !audioPath.delete()) {
                            throw IllegalStateException("无法清理导出半成品")
                        }
                    }
                }
                // Audio segments were selected, but none could be decoded.
                if (chunks != 0 && conditions.isEmpty()) {
                    throw IllegalStateException("所选的 ${unreadable.size} 段录音均无法读取，请检查原声文件")
                }
                val finishing = System.nanoTime()
                // Finishing time is added to the encode total.
                session?.finish()
                session?.close()
                session = null
                encodeNs += System.nanoTime() - finishing
                val files = mutableListOf<File>()
                if (conditions.isNotEmpty()) files += audioPath
                val (text, subtitles) =
                    ExportText.render(fileBase, selected, conditions, durationMs, unreadable.size)
                if (request.includeText) {
                    val textFile = File(jobDir, "$fileBase.txt")
                    textFile.writeText(text)
                    files += textFile
                }
                if (request.includeSrt) {
                    val srtFile = File(jobDir, "$fileBase.srt")
                    srtFile.writeText(subtitles)
                    files += srtFile
                }
                // Fails when there is no audio and neither text option is requested.
                check(files.isNotEmpty()) { "没有可合成的录音，请勾选原话文字" }
                // A cancelled job throws here instead of reporting Done, so the finally block
                // deletes its directory.
                currentCoroutineContext().ensureActive()
                val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
                emit(ExportProgress.Working(1f))
                emit(ExportProgress.Done(files))
                finished = true
                // Only successful exports with audio feed the speed history used by later ETA
                // estimates.
                if (durationMs > 0L) speeds.record(durationMs, elapsedMs)
            } finally {
                val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
                // Logged for every outcome, including failure and cancellation.
                record(
                    "${now()} 录音导出 总时长=${durationMs}ms 段数=$chunks " +
                        "合成=${elapsedMs}ms 解码=${decodeNs / 1_000_000}ms 编码=${encodeNs / 1_000_000}ms " +
                        "跳过=${unreadable.size} 完成=$finished",
                )
                session?.close()
                synchronized(active) {
                    // Directories of finished jobs stay on disk until cleanup or removeJobFiles
                    // removes them.
                    if (!finished) jobDir.deleteRecursively()
                    active -= jobDir
                }
            }
        }.catch { emitExportFailure(it) }.flowOn(Dispatchers.IO).buffer(0)

    override fun cleanup() {
        // 删除超过一天且未在使用中的导出目录
        synchronized(active) {
            // A missing export folder makes listFiles return null, so nothing is deleted;
            // otherwise entries last modified more than 24 hours ago are removed.
            directory.listFiles()
                ?.filter { it !in active && it.lastModified() < now() - 24 * 60 * 60_000L }
                ?.forEach(File::deleteRecursively)
        }
    }

    companion object {
        /**
         * 去掉文件名中的非法字符与控制字符，截断到 60 个字符；结果为空时使用默认名。
         */
        internal fun safeTitle(title: String): String {
            // Example: "  a/b:c. " loses / and : to become "  abc. ", trim gives "abc.", and
            // trimEnd gives "abc"; the trailing trim runs after take(60), so truncation cannot
            // leave a trailing dot or space.
            val cleaned =
                buildString {
                    for (ch in title) {
                        if (ch !in "/\\:*?\"<>|" && !ch.isISOControl()) append(ch)
                    }
                }
                    .trim()
                    .take(60)
                    .trimEnd('.', ' ')
            // A title that contains only removed characters, spaces or dots falls back to the
            // default name.
            return cleaned.ifBlank { "煜办录音" }
        }
    }
}
