/*
 * Retries leftover audio-file cleanup in the background through WorkManager. doWork succeeds only
 * when retryFileCleanup returns true. If it returns false, or throws anything except a
 * cancellation, doWork asks for a retry. start registers a unique periodic job and then a unique
 * one-time job, both with KEEP, so repeated calls don't stack duplicates.
 */
package app.garvimex.privacy

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.garvimex.GarvimexApp
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/** Retries audio file cleanup left over from earlier deletions. */
class PrivacyCleanupWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        try {
            // The cast needs GarvimexApp as the application class. A ClassCastException would
            // reach the generic catch and become a retry.
            val app = applicationContext as GarvimexApp
            if (RoomPrivacyActions(app.database).retryFileCleanup()) Result.success() else Result.retry()
        } catch (e: CancellationException) {
            // Rethrown so that cancellation stops the worker instead of being turned into a retry.
            throw e
        } catch (_: Exception) {
            Result.retry()
        }

    companion object {
        fun enqueue(context: Context) {
            // KEEP leaves an already queued or running cleanup in place instead of replacing it.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "privacy-file-cleanup",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.Builder(PrivacyCleanupWorker::class.java).build(),
            )
        }

        /**
         * Schedules a periodic catch-up sweep every 15 minutes plus an immediate sweep.
         */
        fun start(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "privacy-file-cleanup-catchup",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(PrivacyCleanupWorker::class.java, 15L, TimeUnit.MINUTES).build(),
            )
            enqueue(context)
        }
    }
}
