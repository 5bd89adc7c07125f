/*
 * Queues a retry of a named push job through WorkManager and waits until the enqueue completes.
 * The retry runs only while a network is connected and starts after 30 seconds. Between attempts
 * it backs off exponentially from 30 seconds.
 */
package app.garvimex.push

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/** Schedules unique, network-bound retry work for push jobs. */
internal class PushRetryScheduler(private val context: Context) {
    /**
     * result.get() blocks the caller until WorkManager has handled the request, and rethrows any
     * enqueue failure.
     */
    fun enqueue(job: String) {
        // With KEEP and the name push-<job>, a call is ignored while that job's work is still
        // pending or running, so each job has at most one queued retry.
        WorkManager.getInstance(context)
            .enqueueUniqueWork("push-$job", ExistingWorkPolicy.KEEP, request(job))
            .result
            .get()
    }

    companion object {
        internal fun request(job: String) = OneTimeWorkRequestBuilder<PushRetryWork>()
            .setInputData(workDataOf("job" to job))
            .addTag("push-retry")
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setInitialDelay(30, TimeUnit.SECONDS)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                30,
                TimeUnit.SECONDS,
            )
            .build()
    }
}
