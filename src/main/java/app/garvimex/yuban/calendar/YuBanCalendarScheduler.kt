/*
 * Starts or cancels the periodic calendar sync job kept under one unique work name, following the
 * enabled flag in PrefsCalendarSyncState. ensure reads that flag. start enqueues
 * YuBanCalendarSyncWorker every 30 minutes, but only while a network is connected, and stop
 * cancels the job by the same name.
 */
package app.garvimex.yuban.calendar

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * 日历周期同步的调度入口。用 WorkManager PeriodicWorkRequest
 * 每 30 分钟跑一次同步，需联网。
 */
object YuBanCalendarScheduler {

    private const val WORK_NAME = "yuban-calendar-sync"

    /** 仅在「已开启日历同步」时启动周期任务，否则取消已排入的周期任务。 */
    fun ensure(context: Context) {
        if (PrefsCalendarSyncState(context).enabled) start(context)
        else stop(context)
    }

    fun start(context: Context) {
        // After a failed run, retries back off exponentially from 15 minutes, with the wait
        // roughly doubling on each further failure.
        val request = PeriodicWorkRequest.Builder(YuBanCalendarSyncWorker::class.java, 30, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
            .build()

        // UPDATE changes an already-queued job under this name instead of cancelling it, so
        // calling ensure again while sync is enabled does not start a second job.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    fun stop(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    }
}
