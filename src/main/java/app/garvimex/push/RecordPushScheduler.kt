/*
 * Schedules one-time WorkManager jobs that run RecordPushWork for a subscription id. Each id has
 * one unique work name, so each subscription has at most one chain of jobs. request builds a job
 * with a start delay, a connected-network constraint and exponential backoff.
 */
package app.garvimex.push

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.util.concurrent.TimeUnit

class RecordPushScheduler(private val context: Context) {
    /**
     * A continuation is appended to the existing chain, or replaces it when that chain failed or
     * was cancelled; other calls replace the chain. result.get() blocks until WorkManager records
     * the operation.
     */
    fun enqueue(id: Long, at: Long, continuation: Boolean) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            "push-subscription-$id",
            if (continuation) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.REPLACE,
            request(id, at)
        ).result.get()
    }

    fun cancel(id: Long) {
        WorkManager.getInstance(context).cancelUniqueWork("push-subscription-$id")
    }

    companion object {
        /**
         * The delay is at minus now, clamped at zero: at 5000 ms ahead gives 5 s, and a past time
         * runs at once. Retries back off exponentially from 30 s.
         */
        fun request(id: Long, at: Long): OneTimeWorkRequest =
            OneTimeWorkRequestBuilder<RecordPushWork>()
                .setInputData(workDataOf("channelId" to id))
                .addTag("push-subscription")
                .setInitialDelay((at - System.currentTimeMillis()).coerceAtLeast(0), TimeUnit.MILLISECONDS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
    }
}
