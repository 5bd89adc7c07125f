/*
 * Downloads a local speech model archive as a WorkManager foreground job, extracts only the
 * expected files into a staging directory, checks them and moves the result into the model
 * directory. doWork picks the spec from input data and returns early if LocalModels reports it
 * ready. The rest runs under a per-id Mutex from the shared companion map. Progress text goes to
 * the "local-asr" preferences through status, keyed by "Speakers" or the backend name.
 * IOExceptions while downloading are retried a few times, cancellation is rethrown, and any other
 * exception ends the work as failed.
 */
package app.garvimex.transcribe.local

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import app.garvimex.R
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

class ModelDownloadWork(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    private val prefs = context.getSharedPreferences("local-asr", Context.MODE_PRIVATE)
    private var speakers = false
    private lateinit var backend: LocalBackend

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        speakers = inputData.getBoolean("speakers", false)
        // Speaker mode always uses Cpu; a missing or unknown "backend" string makes valueOf throw,
        // and the work fails before any status is written, since status needs backend.
        backend = if (speakers) LocalBackend.Cpu else runCatching {
            LocalBackend.valueOf(inputData.getString("backend").orEmpty())
        }.getOrElse { return@withContext Result.failure() }
        if (backend == LocalBackend.Npu && !LocalModels.npuSupported()) {
            status("您的手机暂不支持 NPU 识别，请下载 CPU 模型"); return@withContext Result.failure()
        }
        val spec = if (speakers) LocalModels.speakers else LocalModels.spec(backend)
        val target = LocalModels.directory(applicationContext, spec)
        if (LocalModels.ready(applicationContext, spec)) {
            status("已下载并校验"); return@withContext Result.success()
        }
        // The archive is deleted only after a successful install, so it stays in noBackupFilesDir
        // across retries and failures.
        val archive = File(applicationContext.noBackupFilesDir, "${spec.id}.part")
        val staging = File(target.parentFile, "${spec.id}.staging")
        // synchronized guards the plain map only; waiting on the Mutex suspends instead of
        // blocking an IO thread.
        val gate = synchronized(locks) { locks.getOrPut(spec.id) { Mutex() } }
        gate.lock()
        try {
            // By now backend or speakers is set, so getForegroundInfo picks the right notification
            // id.
            setForeground(getForegroundInfo())
            val needed = if (speakers) 30_000_000L else 650_000_000L
            if (applicationContext.noBackupFilesDir.usableSpace < needed) {
                status("空间不足，请预留至少 650 MB"); return@withContext Result.failure()
            }
            status("连接国内模型源…")
            try {
                downloadModelFile(spec, archive, ::status)
            } catch (error: IOException) {
                // runAttemptCount starts at 0, so attempts 0, 1 and 2 return retry, showing 1/3 to
                // 3/3. On the fourth attempt the IOException is rethrown and the generic catch
                // marks the work failed.
                if (runAttemptCount < AUTO_RETRIES) {
                    status("下载中断，稍后自动接着下（第 ${runAttemptCount + 1}/$AUTO_RETRIES 次）· 也可点重试")
                    return@withContext Result.retry()
                }
                throw error
            }
            staging.deleteRecursively(); staging.mkdirs(); status("解压与校验模型…")
            // Only the known model files are extracted, flattened and size-limited.
            TarArchiveInputStream(BZip2CompressorInputStream(
                archive.inputStream().buffered())).use { tar ->
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val entry = tar.nextTarEntry ?: break
                    // Keeping only the text after the last slash flattens paths, so
                    // "a/../tokens.txt" is written as staging/tokens.txt.
                    val name = entry.name.substringAfterLast('/')
                    if (!entry.isFile || name !in setOf(spec.modelName, "tokens.txt", "LICENSE")) continue
                    val cap = if (name == spec.modelName) spec.modelBytes else 1_000_000L
                    // An empty or oversized entry throws IllegalStateException, which the generic
                    // catch turns into a failure.
                    check(entry.size in 1L..cap)
                    File(staging, name).outputStream().use { tar.copyTo(it) }
                }
            }
            // Extraction alone proves nothing; length and hash must match the spec before the
            // files are recorded and installed.
            check(File(staging, spec.modelName).length() == spec.modelBytes)
            check(LocalModels.hash(File(staging, spec.modelName)) == spec.modelHash)
            if (spec.needsTokens) check(File(staging, "tokens.txt").length() in 1..1_000_000)
            ModelVerification.record(staging, spec)
            target.parentFile?.mkdirs(); target.deleteRecursively()
            // target is already deleted, so a failed rename leaves no model, and the finally block
            // removes staging.
            check(staging.renameTo(target))
            archive.delete()
            status("已下载并校验")
            return@withContext Result.success()
        } catch (cancelled: CancellationException) {
            status("下载已暂停，可点击继续"); throw cancelled
        } catch (error: Exception) {
            status("下载未完成，请检查网络后重试；已校验失败的文件会重新下载")
            return@withContext Result.failure()
        } finally {
            // Runs on every exit, including the retry and early failure returns, so the lock is
            // always released.
            staging.deleteRecursively()
            gate.unlock()
        }
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(
            "local-model", "本地模型下载", NotificationManager.IMPORTANCE_LOW))
        // Ids are 3010 for Cpu, 3011 for Npu and 3012 for speakers. The isInitialized check covers
        // WorkManager calling this before doWork sets backend.
        val id = 3010 + if (speakers) 2 else if (this::backend.isInitialized && backend == LocalBackend.Npu) 1 else 0
        val notification = NotificationCompat.Builder(applicationContext, "local-model")
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(if (speakers) "正在下载说话人分段模型" else "正在下载 SenseVoice 本地模型")
            .setOngoing(true)
            .build()
        return ForegroundInfo(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }

    private fun status(text: String) = prefs.edit().putString(
        "download-${if (speakers) "Speakers" else backend.name}", text).apply()

    private companion object {
        const val AUTO_RETRIES = 3
        // One lock per model id, so the same model isn't downloaded twice at once in this process.
        val locks = mutableMapOf<String, Mutex>()
    }
}
