/*
 * Periodic WorkManager job that works out whether capture ought to be running and, if so, whether
 * the stored heartbeat is stale, posting an interrupted notification when it is. schedule enqueues
 * it under a unique name with KEEP, so repeated calls leave an existing schedule untouched.
 */
package app.garvimex.capture

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Every ~15 min: if capture should be running but the heartbeat is stale, flag it. */
class CaptureWatchdog(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as CaptureApp
        val prefs = app.store.prefs
        val plan = capturePausePlan(
            System.currentTimeMillis(),
            prefs.getLong("manualPausedUntil", 0L),
            app.quietSchedule.refresh(),
        )
        // Recording is expected only when capturePausePlan returns null and the "enabled"
        // preference is true; a missing preference counts as disabled.
        val shouldBeRecording = plan == null && prefs.getBoolean("enabled", false)
        if (shouldBeRecording) {
            val lastHeartbeat = prefs.getLong("heartbeat", 0L)
            // The limit is 3 * 60,000 = 180,000 ms, so a heartbeat written 200,000 ms ago triggers
            // the notice, and a never-written heartbeat (0) always does.
            if (System.currentTimeMillis() - lastHeartbeat > 3 * 60_000L) {
                CaptureNotifications.interrupted(applicationContext)
            }
        }
        return Result.success()
    }

    companion object {
        fun schedule(context: Context): Operation =
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "capture-watchdog", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(CaptureWatchdog::class.java, 15, TimeUnit.MINUTES).build(),
            )
    }
}
