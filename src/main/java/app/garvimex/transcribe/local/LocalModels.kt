/*
 * Locates, verifies and downloads the on-device model archives. Callers queue a ModelDownloadWork
 * job per model under a unique name and watch its state through downloadActive. downloadModelFile
 * tries each source URL in turn: downloadFromSource appends to or restarts the target file, and
 * the caller checks the whole file's SHA-256 against the spec. A partial file left by a failed
 * source is resumed by the next source. Cancellation is checked between steps and on every read.
 */
package app.garvimex.transcribe.local

import android.content.Context
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.garvimex.transcribe.awaitResponse
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The on-device models: SenseVoice for the CPU and for the NPU (QNN context binary), and the
 * pyannote speaker segmentation model. Each lives verified in its own directory under
 * noBackupFilesDir and is fetched by [ModelDownloadWork] under a unique work name.
 *
 * The published archives' sizes and SHA-256 digests are not recorded in this tree, so the specs
 * carry none and a download stops at verification ("下载未完成").
 */
object LocalModels {
    private const val RELEASES = "https://github.com/k2-fsa/sherpa-onnx/releases/download"

    val cpu = ModelSpec(
        "sense-voice-cpu", "$RELEASES/asr-models/sherpa-onnx-sense-voice-zh-en-ja-ko-yue-2024-07-17.tar.bz2",
        0L, "", "model.int8.onnx", 0L, "",
    )
    val npu = ModelSpec(
        "sense-voice-npu", "$RELEASES/asr-models/sherpa-onnx-qnn-sense-voice-zh-en-ja-ko-yue-2024-07-17.tar.bz2",
        0L, "", "model.bin", 0L, "",
    )
    val speakers = ModelSpec(
        "speaker-segmentation", "$RELEASES/speaker-segmentation-models/sherpa-onnx-pyannote-segmentation-3-0.tar.bz2",
        0L, "", "model.onnx", 0L, "", needsTokens = false,
    )

    /**
     * Every backend other than Npu maps to the CPU model.
     */
    fun spec(backend: LocalBackend): ModelSpec = if (backend == LocalBackend.Npu) npu else cpu

    /**
     * Each spec id gets its own subdirectory under noBackupFilesDir, which keeps the large model
     * files out of Android backups.
     */
    fun directory(context: Context, spec: ModelSpec): File = File(context.noBackupFilesDir, "local-asr/${spec.id}")

    fun ready(context: Context, spec: ModelSpec): Boolean = ModelVerification.ensure(directory(context, spec), spec)

    /** Lowercase hex SHA-256 of [file]. */
    fun hash(file: File): String {
        // The file is streamed in 64 KiB chunks, so large archives are never held in memory.
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two hex digits, for example -1 becomes "ff", so a SHA-256 digest
        // always yields 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Speaker separation is on unless the user turned it off. */
    fun speakersEnabled(context: Context): Boolean =
        context.getSharedPreferences("local-asr", Context.MODE_PRIVATE).getBoolean("speakers-enabled", true)

    /** QNN runs on Qualcomm chips with 64-bit ARM, from Android 12 where the SoC maker is known. */
    fun npuSupported(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            Build.SOC_MANUFACTURER.equals("QTI", ignoreCase = true) &&
            "arm64-v8a" in Build.SUPPORTED_ABIS

    /** An NPU verdict holds for one device build, app version and NPU model. */
    fun npuCheckKey(context: Context): String {
        // If the package lookup fails, the version falls back to 0. Any OS update, app upgrade or
        // change of NPU model id yields a different key.
        val version = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        }.getOrDefault(0L)
        return "${Build.FINGERPRINT}|$version|${npu.id}"
    }

    /**
     * Each backend gets its own unique name, so CPU and NPU downloads are queued independently of
     * each other and of the speaker model.
     */
    fun workName(backend: LocalBackend): String = "local-model-${backend.name}"

    fun enqueue(context: Context, backend: LocalBackend) =
        enqueue(context, workName(backend), workDataOf("backend" to backend.name))

    fun enqueueSpeakers(context: Context) = enqueue(context, "speaker-model", workDataOf("speakers" to true))

    /**
     * KEEP leaves an already queued or running job with the same name in place. Linear backoff
     * means retries wait 30, 60, 90 seconds and so on, and the job waits for any connected
     * network.
     */
    private fun enqueue(context: Context, name: String, input: androidx.work.Data) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            name,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<ModelDownloadWork>()
                .setInputData(input)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build(),
        )
    }

    /** The state of the unfinished download under [name]; null when none is queued or running. */
    fun downloadActive(context: Context, name: String): Flow<WorkInfo.State?> =
        WorkManager.getInstance(context).getWorkInfosForUniqueWorkFlow(name)
            .map { infos -> infos.firstOrNull { !it.state.isFinished }?.state }
}

/**
 * Together with the next constant: if fewer than 256 KiB arrive within any 90-second window, the
 * download counts as stalled.
 */
private const val STALL_WINDOW_NANOS = 90_000_000_000L
private const val STALL_MIN_BYTES = 256L * 1024

suspend fun downloadModelFile(
    spec: ModelSpec,
    target: File,
    status: (String) -> Unit = {},
    stallWindowNanos: Long = STALL_WINDOW_NANOS,
    stallMinBytes: Long = STALL_MIN_BYTES,
) {
    coroutineContext.ensureActive()
    // An existing file that reaches the expected size is either already complete and correct, so
    // no network is needed, or it is oversized or corrupt and is deleted. A shorter file is kept
    // so the download can resume from it.
    if (target.length() >= spec.archiveBytes) {
        if (target.length() == spec.archiveBytes && LocalModels.hash(target) == spec.archiveHash) return
        target.delete()
    }
    // The primary URL comes first, and duplicates are dropped so the same source is never tried
    // twice.
    val sources = (listOf(spec.url) + spec.fallbackUrls).distinct()
    var lastError: IOException? = null
    for ((index, url) in sources.withIndex()) {
        coroutineContext.ensureActive()
        if (index > 0) status("正在切换备用下载源…")
        // This records whether the attempt continues a partial file. Only a resumed download earns
        // one fresh retry from the same source after a hash mismatch.
        var resume = target.length() > 0
        try {
            downloadFromSource(spec, url, target, status, stallWindowNanos, stallMinBytes)
            // A resumed file that fails verification is downloaded once more from scratch.
            while (true) {
                status("校验下载文件…")
                coroutineContext.ensureActive()
                if (LocalModels.hash(target) == spec.archiveHash) {
                    coroutineContext.ensureActive()
                    return
                }
                target.delete()
                // The file was already deleted, so the next source starts from zero.
                if (!resume) throw IOException("Model checksum mismatch")
                status("文件校验未通过，正在重新下载…")
                resume = false
                downloadFromSource(spec, url, target, status, stallWindowNanos, stallMinBytes)
            }
        } catch (error: IOException) {
            // Only the last error is kept. A partial file left by the failed source remains, and
            // the next source resumes from it.
            lastError = error
        }
        coroutineContext.ensureActive()
    }
    throw lastError ?: IOException("No model download source")
}

private suspend fun downloadFromSource(
    spec: ModelSpec,
    url: String,
    target: File,
    status: (String) -> Unit,
    stallWindowNanos: Long,
    stallMinBytes: Long,
) {
    // The download starts at the current file length and asks only for the missing tail.
    var bytes = target.length()
    val request = Request.Builder()
        .url(url)
        .header("Accept-Encoding", "identity")
        .apply { if (bytes > 0L) header("Range", "bytes=$bytes-") }
        .build()
    // Each call gets its own client. The finally block stops its dispatcher and clears its
    // connection pool, so no threads or sockets outlive the download.
    val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    val call = client.newCall(request)
    try {
        call.awaitResponse().use { response ->
        if (response.code != 200 && response.code != 206) throw IOException("HTTP ${response.code}")
        val resume = response.code == 206
        // A 206 response is accepted only if its range continues exactly where the file ends and
        // stays within the expected size. For example, with 1000 of 5000 bytes on disk, "bytes
        // 1000-4999/5000" passes but "bytes 0-4999/5000" fails.
        if (resume) {
            val range = Regex("""bytes ([0-9]+)-([0-9]+)/([0-9]+)""")
                .matchEntire(response.header("Content-Range").orEmpty())
            val start = range?.groupValues?.get(1)?.toLongOrNull()
            val end = range?.groupValues?.get(2)?.toLongOrNull()
            val total = range?.groupValues?.get(3)?.toLongOrNull()
            if (
                start != bytes ||
                end == null ||
                end < bytes ||
                end >= spec.archiveBytes ||
                total != spec.archiveBytes
            ) throw IOException("Invalid model Content-Range")
        } else bytes = 0L
        var lastBytesAt = System.nanoTime()
        var stallBytes = bytes
        var reported = bytes
        response.body?.byteStream()?.use { input ->
            FileOutputStream(target, resume).buffered().use { out ->
                val buffer = ByteArray(128 * 1024)
                while (true) {
                    coroutineContext.ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    bytes += read
                    // The size check comes before the write, so the file never grows past the
                    // expected archive size.
                    if (bytes > spec.archiveBytes) throw IOException("Model exceeds expected size")
                    out.write(buffer, 0, read)
                    // Progress is reported about once per MiB. For example, 52,428,800 of
                    // 104,857,600 bytes shows "50% · 52/104 MB".
                    if (bytes - reported >= 1_048_576L) {
                        status("下载 ${100 * bytes / spec.archiveBytes}% · ${bytes / 1_000_000}/${spec.archiveBytes / 1_000_000} MB")
                        reported = bytes
                    }
                    // The stall check runs only when a read returns; a read that blocks is bounded
                    // by the 60-second read timeout instead.
                    if (System.nanoTime() - lastBytesAt >= stallWindowNanos) {
                        if (bytes - stallBytes < stallMinBytes) throw IOException("download stalled")
                        lastBytesAt = System.nanoTime()
                        stallBytes = bytes
                    }
                }
            }
        } ?: throw IOException("Empty model response")
        // The stream ended early. The partial file stays on disk for a later resume.
        if (bytes != spec.archiveBytes) throw IOException("Incomplete model download")
        }
    } finally {
        call.cancel()
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }
}
