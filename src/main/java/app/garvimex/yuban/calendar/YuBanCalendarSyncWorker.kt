package app.garvimex.yuban.calendar

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * 周期日历同步的一次运行（由 [YuBanCalendarScheduler] 排入）。
 * A failure marked retryable (network or HTTP) asks WorkManager for a backoff retry.
 */
class YuBanCalendarSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val outcome = YuBanCalendarSync.android(applicationContext).syncNow()
        return when {
            outcome.ok -> Result.success()
            outcome.retryable -> Result.retry()
            else -> Result.failure()
        }
    }
}
