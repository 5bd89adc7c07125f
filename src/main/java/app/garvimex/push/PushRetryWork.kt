package app.garvimex.push

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.garvimex.AppGraph

class PushRetryWork(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    /** Fails when no job is given; otherwise maps the retry outcome to WorkManager. */
    override suspend fun doWork(): Result {
        // A missing job is a permanent failure and never retried.
        val job = inputData.getString("job")
            ?: return Result.failure()
        // true asks WorkManager for a backoff retry, and false ends the work as success.
        return when (
            (AppGraph.push as AndroidPushChannels)
                .retry(job, runAttemptCount)
        ) {
            true -> Result.retry()
            false -> Result.success()
        }
    }
}
