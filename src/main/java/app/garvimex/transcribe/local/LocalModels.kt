package app.garvimex.transcribe.local

import app.garvimex.transcribe.awaitResponse
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.OkHttpClient
import okhttp3.Request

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
    // A file at or past the expected size is kept only on an exact size and hash match; otherwise
    // it is deleted so no Range starting at or past the end is sent.
    if (target.length() >= spec.archiveBytes) {
        if (target.length() == spec.archiveBytes && LocalModels.hash(target) == spec.archiveHash) return
        target.delete()
    }
    val sources = (listOf(spec.url) + spec.fallbackUrls).distinct()
    var lastError: IOException? = null
    for ((index, url) in sources.withIndex()) {
        coroutineContext.ensureActive()
        if (index > 0) status("正在切换备用下载源…")
        // A partial file found here is resumed; if it then fails the hash, it is fetched once more
        // from zero.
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
                if (!resume) throw IOException("Model checksum mismatch")
                status("文件校验未通过，正在重新下载…")
                resume = false
                downloadFromSource(spec, url, target, status, stallWindowNanos, stallMinBytes)
            }
        } catch (error: IOException) {
            // Any I/O failure moves on to the next source; the last one is rethrown.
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
    var bytes = target.length()
    val request = Request.Builder()
        .url(url)
        .header("Accept-Encoding", "identity")
        .apply { if (bytes > 0L) header("Range", "bytes=$bytes-") }
        .build()
    val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    val call = client.newCall(request)
    try {
        call.awaitResponse().use { response ->
        if (response.code != 200 && response.code != 206) throw IOException("HTTP ${response.code}")
        val resume = response.code == 206
        if (resume) {
            val range = Regex("""bytes ([0-9]+)-([0-9]+)/([0-9]+)""")
                .matchEntire(response.header("Content-Range").orEmpty())
            val start = range?.groupValues?.get(1)?.toLongOrNull()
            val end = range?.groupValues?.get(2)?.toLongOrNull()
            val total = range?.groupValues?.get(3)?.toLongOrNull()
            // The range must start exactly at the local length and report the expected total, or
            // the appended bytes would land at the wrong offset.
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
                    if (bytes > spec.archiveBytes) throw IOException("Model exceeds expected size")
                    out.write(buffer, 0, read)
                    if (bytes - reported >= 1_048_576L) {
                        // For example, 52,428,800 of 104,857,600 bytes shows "50% · 52/104 MB".
                        status("下载 ${100 * bytes / spec.archiveBytes}% · ${bytes / 1_000_000}/${spec.archiveBytes / 1_000_000} MB")
                        reported = bytes
                    }
                    // Checked only after a read returns; each window needs stallMinBytes, e.g. 256
                    // KiB per 90 s by default.
                    if (System.nanoTime() - lastBytesAt >= stallWindowNanos) {
                        if (bytes - stallBytes < stallMinBytes) throw IOException("download stalled")
                        lastBytesAt = System.nanoTime()
                        stallBytes = bytes
                    }
                }
            }
        } ?: throw IOException("Empty model response")
        if (bytes != spec.archiveBytes) throw IOException("Incomplete model download")
        }
    } finally {
        // The client is built per call, so its threads and pooled connections are released here.
        call.cancel()
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }
}
