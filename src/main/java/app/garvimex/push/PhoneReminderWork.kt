package app.garvimex.push

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.garvimex.AppGraph

/** Refreshes phone reminders; retries when they are unavailable or the refresh asks for another attempt. */
class PhoneReminderWork(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val push = AppGraph.push
        // Until the Android channels and their reminder coordinator exist, the work retries
        // instead of succeeding with nothing done.
        val channels = push as? AndroidPushChannels ?: return Result.retry()
        val coordinator = channels.phoneReminders ?: return Result.retry()
        // A true result from refresh asks for another attempt, so true maps to retry and false to
        // success.
        return if (coordinator.refresh(send = true)) {
            Result.retry()
        } else {
            Result.success()
        }
    }
}
