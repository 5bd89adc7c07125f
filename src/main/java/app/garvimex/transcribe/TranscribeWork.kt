/*
 * Runs the transcription and digest stages inside WorkManager, guarded by a single mutex shared by
 * all instances. doWork reads the mode, drops expired timed runs, and tries the lock without
 * waiting, retrying if it is taken. It then calls executePipeline, which passes its transcribe and
 * organize lambdas to runPipelineStages. beforeReview reuses the same pipeline but waits for the
 * lock. Every run except review appends a timing line to PipelineTimes.
 */
package app.garvimex.transcribe

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import app.garvimex.AppGraph
import app.garvimex.PipelineProgress
import app.garvimex.R
import app.garvimex.GarvimexApp
import app.garvimex.digest.DigestTime
import app.garvimex.formatElapsed
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

/** 整理前是否跳过转写的原因；null 表示不跳过。本地转写不看网络条件。 */
internal fun digestTranscribeSkip(
    local: Boolean, wifiOnly: Boolean, unmetered: Boolean,
    deviceAllows: Boolean, pendingMillis: Long,
): String? = when {
    // The checks run in order: with a remote source, wifiOnly on, a metered network and zero
    // pending, the WiFi reason is returned.
    !local && wifiOnly && !unmetered -> "只在 WiFi 下转写，当前不是不计流量的网络"
    pendingMillis <= 0 -> "没有待转写片段"
    !deviceAllows -> "电量低或手机偏热"
    else -> null
}

/**
 * 按模式执行流水阶段：digest 模式有跳过原因时不转写，其余情况都转写；
 * full / digest / timed / review 模式随后整理。
 */
internal suspend fun runPipelineStages(
    mode: String?,
    skip: String?,
    transcribe: suspend () -> Unit,
    organize: suspend () -> Unit,
) {
    // Only digest mode with a skip reason skips transcription; realtime or null mode always
    // transcribes.
    if (mode != "digest" || skip == null) transcribe()
    // The realtime and transcribe modes, and a null mode, stop after transcription.
    if (mode in setOf("full", "digest", "timed", "review")) organize()
}

class TranscribeWork(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    companion object {
        // 全管线互斥锁:定时转写、定时整理、现在整理、回顾前整理之间只允许一条在跑。
        private val pipeline = Mutex()
        const val MODE = "mode"
        const val MODE_FULL = "full"; const val MODE_TRANSCRIBE = "transcribe"; const val MODE_DIGEST = "digest"
        const val MODE_TIMED = "timed"
        const val MODE_REALTIME = "realtime"
        const val MANUAL_DIGEST = "digest-manual"

        private val MODE_NAMES = mapOf(
            MODE_REALTIME to "实时转写", MODE_TRANSCRIBE to "定时转写",
            MODE_DIGEST to "定时整理", MODE_FULL to "现在整理", MODE_TIMED to "到点整理",
            MODE_REVIEW to "回顾前整理"
        )

        // 回顾前:等进行中的管线跑完，再现跑一次全部管线。
        internal suspend fun beforeReview(app: GarvimexApp): Boolean = pipeline.withLock {
            // withLock suspends until the running pipeline releases the lock, and the result is
            // executePipeline's retry flag.
            try { executePipeline(app, MODE_REVIEW) } finally {
                PipelineProgress.finish()
            }
        }
        private const val MODE_REVIEW = "review"

        // 转写 + 整理两段的统一流程;返回本次是否需要重试。
        private suspend fun executePipeline(app: GarvimexApp, mode: String, force: Boolean = false): Boolean {
            // t marks the start of the current lap; lap() returns the elapsed milliseconds and
            // resets t, giving each stage its own duration.
            var t = SystemClock.elapsedRealtime()
            fun lap(): Long {
                val now = SystemClock.elapsedRealtime()
                return (now - t).also { t = now }
            }
            val pendingMs = app.database.transcribe().pendingMillis()
            val timing = mutableListOf<String>()
            var transcribeRetry = false
            var voiceprintRetry = false
            // The skip reason is computed only in digest mode; every other mode gets null.
            val digestSkipReason = if (mode == MODE_DIGEST) {
                val settings = AppGraph.transcribeSettings
                val cm = app.getSystemService(ConnectivityManager::class.java)
                val net = cm.getNetworkCapabilities(cm.activeNetwork)
                // Null capabilities count as a metered network.
                val wifi = net?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true
                digestTranscribeSkip(
                    (settings as? AndroidTranscribeSettings)?.source?.value == TranscribeSource.Local,
                    settings.wifiOnly.value, wifi,
                    EarlyTranscribe.deviceAllows(app, true, pendingMs), pendingMs)
            } else null
            if (digestSkipReason != null) timing += "跳过转写：$digestSkipReason"
            var digestRetry = false
            runPipelineStages(mode, digestSkipReason, {
                PipelineProgress.stage(PipelineProgress.Stage.Transcribe)
                // 到点整理 / 回顾前先把失败的转写重新排上。
                if (mode == MODE_TIMED || mode == MODE_REVIEW) app.database.transcribe().retryFailed()
                transcribeRetry = app.transcribeRunner.run()
                timing += "转写 ${formatElapsed(lap())}"
                // The voiceprint stage runs only when something is pending, but cleanupAudio
                // always runs.
                if (app.voiceprintRepository.hasPending()) {
                    PipelineProgress.stage(PipelineProgress.Stage.Voiceprint)
                    voiceprintRetry = app.voiceprintRepository.run(PipelineProgress::progress)
                }
                app.voiceprintRepository.cleanupAudio()
                timing += "声纹 ${formatElapsed(lap())}"
            }, {
                PipelineProgress.stage(PipelineProgress.Stage.Digest)
                // 整理要等声纹结果稳定后再跑。
                digestRetry = app.voiceprintRepository.withStableResults {
                    // The first argument is true for forced, timed and review runs, while the
                    // second is true only for forced ones.
                    app.digestRunner.run(force || mode == MODE_TIMED || mode == MODE_REVIEW, force)
                }
                app.voiceprintRepository.cleanupAudio()
                timing += "整理 ${formatElapsed(lap())}"
                // 整理后刷新一次余额,失败不影响本次结果。
                if (AppGraph.isLlmBalanceReady) runCatching { AppGraph.llmBalance.refresh() }
            })
            // The line holds a timestamp, the mode's display name (or the raw mode if it has
            // none), the pending audio and the stage timings joined by " · ".
            if (mode != MODE_REVIEW) PipelineTimes.record(app, "${System.currentTimeMillis()} ${MODE_NAMES[mode] ?: mode} 待转录音 ${formatElapsed(pendingMs)} · ${timing.joinToString(" · ")}")
            // The run asks for a retry if any stage asked for one.
            return transcribeRetry || voiceprintRetry || digestRetry
        }
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        applicationContext.getSystemService(android.app.NotificationManager::class.java)
            .createNotificationChannel(android.app.NotificationChannel("transcribe", "录音转写", android.app.NotificationManager.IMPORTANCE_LOW))
        val notification = androidx.core.app.NotificationCompat.Builder(applicationContext, "transcribe")
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("正在转写录音")
            .setOngoing(true).build()
        return ForegroundInfo(3003, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }

    // 到点整理:目标已失效或已错过窗口时视为过期。
    private fun expired(mode: String, work: TranscribeWork, app: GarvimexApp) =
        mode == MODE_TIMED && (!app.timedDigestValid(work.inputData.getLong("digest-target", 0)) ||
            DigestTime.missed(System.currentTimeMillis(), work.inputData.getLong("digest-target", 0),
                work.inputData.getLong("digest-expires", 0)))
    private fun missed() = PipelineTimes.record(applicationContext, "${System.currentTimeMillis()} 到点整理 已错过，跳过")

    override suspend fun doWork(): Result {
        val app: GarvimexApp = applicationContext as GarvimexApp
        val mode = inputData.getString(MODE) ?: MODE_FULL
        // The check before locking lets a stale timed run finish as success without waiting.
        // Target and expiry read as 0 when they are absent.
        if (expired(mode, this, app)) { missed(); return Result.success() }
        // A taken lock hands the wait back to WorkManager's backoff instead of blocking here.
        if (!pipeline.tryLock()) return Result.retry()   // 有别的整理在跑,入队等下一波
        try {
            // Time may have passed during earlier retries, so expiry is checked again once the
            // lock is held.
            if (expired(mode, this, app)) { missed(); return Result.success() }  // 拿到锁后再查一次
            // Realtime runs never try to become foreground.
            if (mode != MODE_REALTIME) {
                try {
                    setForeground(getForegroundInfo())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // 切不到前台时照常在后台跑
                }
            }
            // force is true only for full-mode runs tagged digest-manual, that is, requests from
            // runDigestNow. Timed runs succeed even when a stage asked for a retry.
            return if (executePipeline(app, mode, force = mode == MODE_FULL && MANUAL_DIGEST in tags) && mode != MODE_TIMED) {
                Result.retry()   // 到点整理不重试
            } else {
                Result.success()
            }
        } finally {
            // Reached on every path after tryLock succeeds, including the early expired return, so
            // the lock is always released.
            PipelineProgress.finish()
            pipeline.unlock()
        }
    }
}
