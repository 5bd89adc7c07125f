package app.garvimex.push

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.garvimex.AppGraph

/**
 * Handles a subscription-record push for one channel.
 *
 * Retries while the subscription for the channel is still scheduled, or
 * while push channels are not yet available; succeeds otherwise.
 */
class RecordPushWork(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A missing channelId reads as -1 and still reaches the scheduled check.
        val localChannelId = inputData.getLong("channelId", -1)
        // Any push value that is not AndroidPushChannels also retries, not just an absent one.
        val channels = AppGraph.push as? AndroidPushChannels ?: return Result.retry()

        val pending = channels.subscriptions.scheduled(localChannelId)
        if (pending) return Result.retry()
        return Result.success()
    }
}
