package app.garvimex.update

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.garvimex.AppGraph
import java.util.concurrent.TimeUnit

/**
 * Background update checks: every six hours (hourly on preview), when connected.
 */
class UpdateWork(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * The cast fails with ClassCastException if the updater is not an UpdateEngine.
     */
    override suspend fun doWork(): Result {
        (AppGraph.updater as UpdateEngine).checkNow()
        // Success whenever checkNow returns, so WorkManager does not retry; the next period checks
        // again.
        return Result.success()
    }

    companion object {
        private const val UNIQUE = "app-update-check"

        /** Idempotent — the periodic schedule is safe to (re)assert repeatedly. */
        fun schedule(context: Context, enabled: Boolean = true, preview: Boolean = false) {
            val wm = WorkManager.getInstance(context)
            if (!enabled) {
                wm.cancelUniqueWork(UNIQUE)
                return
            }
            // The initial delay equals the period, so the first check comes one period after
            // scheduling, e.g. six hours, not at once.
            val hours = if (preview) 1L else 6L
            val req = PeriodicWorkRequestBuilder<UpdateWork>(hours, TimeUnit.HOURS)
                .setInitialDelay(hours, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            // UPDATE: push a changed cadence to already-scheduled work without resetting its clock.
            wm.enqueueUniquePeriodicWork(UNIQUE, ExistingPeriodicWorkPolicy.UPDATE, req)
        }
    }
}
