/*
 * Schedules transcription and digest runs of TranscribeWork through WorkManager. schedule() sets
 * up the digest side first and then a periodic transcription job. segmentSaved, runNow and
 * runDigestNow add one-time jobs under their own unique names, and enqueueTimed adds one job per
 * digest time point. Every request carries TAG, so observe() sees all of them. constraints() reads
 * the current settings each time a request is built, which is why settingsChanged() has to rebuild
 * requests that are already queued. digestTiming and digestMinutes are assigned from outside and
 * read on every scheduling call.
 */
package app.garvimex.transcribe

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.garvimex.PipelineProgress
import app.garvimex.digest.AndroidDigestTiming
import app.garvimex.digest.DigestAlarm
import app.garvimex.digest.DigestMode
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * WorkManager 调度：转写周期 [PERIODIC]、整理周期 [DIGEST_PERIODIC]，
 * 以及手动、早转写和定点整理的单次任务。
 */
class TranscribeScheduler(
    private val context: Context,
    private val settings: TranscribeSettings,
) {
    /** 整理时间设置；为 null 时只排周期整理。 */
    var digestTiming: AndroidDigestTiming? = null

    /** 片段保存后按条件排一次早转写；条件不满足时静默跳过。 */
    suspend fun segmentSaved(pendingMillis: Long) {
        // Nothing is queued until the settings report ready, which by default means a key is
        // stored.
        if (!settings.ready.value) return
        if (!EarlyTranscribe.deviceAllows(context, realtime, pendingMillis)) return
        // 已有早转写在跑时续接在其后，否则已在排队就保留原任务
        val running = manager.getWorkInfosForUniqueWork(EARLY_WORK).get()
            .any { it.state == WorkInfo.State.RUNNING }
        // While a run is in progress, APPEND_OR_REPLACE chains this request after it. When a
        // request is only queued, KEEP leaves that request in place and drops the new one.
        val policy = if (running) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP
        manager.enqueueUniqueWork(
            EARLY_WORK,
            policy,
            OneTimeWorkRequestBuilder<TranscribeWork>()
                .setConstraints(constraints())
                .addTag(TAG)
                .setInputData(workDataOf("mode" to "realtime"))
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build(),
        )
    }

    /**
     * This is looked up on every access rather than held in a field.
     */
    private val manager get() = WorkManager.getInstance(context)

    /** 整理任务只要求联网。 */
    private fun digestConstraints() = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED).build()

    /**
     * It is false for any settings object that is not AndroidTranscribeSettings, so realtime only
     * ever comes from that implementation.
     */
    private val realtime get() =
        (settings as? AndroidTranscribeSettings)?.realtime?.value == true

    /** 本地转写不要求网络；否则按 wifiOnly 要求不计流量的网络或任意网络。 */
    private fun constraints(): Constraints {
        // This is null for other settings implementations, which then fall through to the wifiOnly
        // branch.
        val source = (settings as? AndroidTranscribeSettings)?.source?.value
        return Constraints.Builder()
            .setRequiredNetworkType(when {
                // Branch order matters here: Local with wifiOnly set to true still gets
                // NOT_REQUIRED.
                source == TranscribeSource.Local -> NetworkType.NOT_REQUIRED
                settings.wifiOnly.value -> NetworkType.UNMETERED
                else -> NetworkType.CONNECTED
            })
            .build()
    }

    /** 先排整理，再排转写周期任务；UPDATE 策略下重复调用只更新已有任务。 */
    fun schedule() {
        // The digest is rescheduled on every call, so changes to digestTiming or digestMinutes
        // also take effect here.
        scheduleDigest()
        // 实时模式下周期任务只作兜底
        val minutes = if (realtime) REALTIME_FALLBACK_MINUTES else settings.intervalMinutes.value.toLong()
        // The initial delay equals the interval, so the first run comes one interval after
        // scheduling, for example 30 minutes in realtime mode. UPDATE changes an existing job
        // instead of adding a second one.
        manager.enqueueUniquePeriodicWork(
            PERIODIC,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<TranscribeWork>(
                minutes, TimeUnit.MINUTES,
            ).setInputData(workDataOf("mode" to "transcribe"))
                .setInitialDelay(minutes, TimeUnit.MINUTES)
                .setConstraints(constraints())
                .addTag(TAG)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build(),
        )
    }

    /** 「现在转写一次」：在跑时续接其后，否则替换已在排队的那条。 */
    fun runNow() = enqueueNow(manualDigest = false)

    /** 「现在整理一次」：同上，带 digest-manual 标签入队。 */
    fun runDigestNow() = enqueueNow(manualDigest = true)

    private fun enqueueNow(manualDigest: Boolean) {
        // Progress is published immediately on the caller's thread, before the background thread
        // enqueues anything, using the network waiting text or the default text.
        PipelineProgress.queued(waitingReason() ?: "马上开始…")
        // 查状态的 get() 会阻塞，放到后台线程；查询失败按未在跑处理
        Thread {
            // A failed query counts as not running, which leads to REPLACE.
            val running = runCatching {
                manager.getWorkInfosForUniqueWork(IMMEDIATE).get()
                    .any { it.state == WorkInfo.State.RUNNING }
            }.getOrDefault(false)
            // REPLACE swaps out a request that is queued but not started, so repeated taps
            // collapse into one request. No input data is set, so doWork reads the mode as full,
            // and only the digest-manual tag makes it force the digest.
            manager.enqueueUniqueWork(
                IMMEDIATE,
                if (running) ExistingWorkPolicy.APPEND_OR_REPLACE
                else ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<TranscribeWork>()
                    .setConstraints(constraints())
                    .addTag(TAG)
                    .apply { if (manualDigest) addTag("digest-manual") }
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                    .build(),
            )
        }.start()
    }

    /** 入队时就能判断的网络等待原因；null 表示无需等网络。 */
    private fun waitingReason(): String? {
        // A local source needs no network, so there is never a waiting reason for it.
        val local = (settings as? AndroidTranscribeSettings)?.source?.value == TranscribeSource.Local
        if (local) return null
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        return when {
            // With no active network, caps is null, and that counts as having no internet.
            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) != true ->
                "等网络连上后开始"
            // caps is non-null from here on because the first branch already caught null.
            settings.wifiOnly.value &&
                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ->
                "已设为只在 WiFi 下转写，连上 WiFi 后开始"
            else -> null
        }
    }

    /** 设置变更后重排周期任务，并把已在排队的手动任务更新为新的约束。 */
    fun settingsChanged(scope: CoroutineScope) {
        // The periodic jobs are rescheduled synchronously, and the queued one-time jobs are then
        // rebuilt on IO because get() blocks.
        schedule()
        scope.launch(Dispatchers.IO) {
            val queued = manager.getWorkInfosForUniqueWork(IMMEDIATE).get()
                .filter { it.state == WorkInfo.State.ENQUEUED }
            // Only ENQUEUED requests are rebuilt. Each one keeps its id and its digest-manual tag
            // and gets the current constraints().
            for (work in queued) {
                manager.updateWork(
                    OneTimeWorkRequestBuilder<TranscribeWork>()
                        .setId(work.id)
                        .setConstraints(constraints())
                        .addTag(TAG)
                        .apply { if ("digest-manual" in work.tags) addTag("digest-manual") }
                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                        .build(),
                ).get()
            }
        }
    }

    /** 周期整理；定点模式下改由 [DigestAlarm] 排，并取消周期任务。 */
    fun scheduleDigest() {
        // 定点模式走 DigestAlarm，不占 WorkManager 周期槽
        digestTiming?.let {
            // The alarm is built only when digestTiming is set; with null, the periodic digest is
            // always enqueued.
            val alarm = DigestAlarm(context, it)
            // In TimePoints mode the periodic digest is cancelled and the alarm is scheduled, and
            // the method returns before the periodic enqueue.
            if (it.mode.value == DigestMode.TimePoints) {
                manager.cancelUniqueWork(DIGEST_PERIODIC)
                alarm.schedule()
                return
            }
            // 周期模式：取消定点闹钟
            alarm.cancel()
        }
        // digestMinutes is read at call time and defaults to 30.
        val minutes = digestMinutes().toLong()
        manager.enqueueUniquePeriodicWork(
            DIGEST_PERIODIC,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<TranscribeWork>(minutes, TimeUnit.MINUTES)
                .setInputData(workDataOf("mode" to "digest"))
                .setInitialDelay(minutes, TimeUnit.MINUTES)
                .setConstraints(digestConstraints())
                .addTag(TAG)
                .build(),
        )
    }

    /** 周期整理的间隔（分钟），默认 30。 */
    var digestMinutes: () -> Int = { 30 }

    /** 定点模式下为某个时间点排一次整理；同一时间点已排过则保留。非定点模式返回 null。 */
    fun enqueueTimed(target: Long, expires: Long): Operation? {
        // This also returns null when digestTiming is null.
        if (digestTiming?.mode?.value != DigestMode.TimePoints) return null
        // The unique name embeds the target, so target 5000 gives "digest-timed-5000". KEEP
        // ignores a repeat enqueue for the same point, and TIMED_TAG lets timingChanged cancel all
        // of them together.
        return manager.enqueueUniqueWork(
            "$TIMED_TAG-$target",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<TranscribeWork>()
                .setInputData(workDataOf(
                    "mode" to "timed",
                    "digest-target" to target,
                    "digest-expires" to expires,
                ))
                .setConstraints(digestConstraints())
                .addTag(TAG).addTag(TIMED_TAG)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build(),
        )
    }

    /** 整理时间设置变更：取消所有定点任务后重排整理。 */
    fun timingChanged() {
        // Cancelling by tag reaches every per-target unique name before scheduleDigest sets up
        // either the alarm or the periodic job again.
        manager.cancelAllWorkByTag(TIMED_TAG)
        scheduleDigest()
    }

    /**
     * This emits WorkInfo for every request carrying TAG, and every request built in this class
     * carries it.
     */
    fun observe(): Flow<List<WorkInfo>> =
        manager.getWorkInfosByTagFlow(TAG)

    /**
     * IMMEDIATE is shared by runNow and runDigestNow, so those two replace or chain after each
     * other.
     */
    companion object {
        const val EARLY_WORK = "transcribe-early"
        const val REALTIME_FALLBACK_MINUTES = 30L
        const val PERIODIC = "transcribe-periodic"
        const val IMMEDIATE = "transcribe-now"
        const val DIGEST_PERIODIC = "digest-periodic"
        const val TIMED_TAG = "digest-timed"
        const val TAG = "transcribe"
    }
}
