/*
 * Runs one channel's audio push; missing setup retries, while an unknown or skipped channel ends
 * as success.
 */
package app.garvimex.recordings

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import app.garvimex.AppGraph
import app.garvimex.push.AndroidPushChannels

/** Runs the recording audio push for the destination named in the input data. */
class RecordingAudioPushWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Without AndroidPushChannels or its audioPush, the work retries.
        val push = AppGraph.push as? AndroidPushChannels ?: return Result.retry()
        val audio = push.audioPush ?: return Result.retry()
        val channel = (AppGraph.push as AndroidPushChannels).channels.value
            .firstOrNull { it.id == inputData.getLong("", -1L) }
            ?: return Result.success()
        val wifiOnly = channel.subscription.audioWifiOnly
        // The wifi flag defaults to true, so only an explicit false skips.
        if (wifiOnly && !inputData.getBoolean("wifi", true)) return Result.success()

        // run returning true requests another attempt.
        return if (audio.run(channel.id)) Result.retry() else Result.success()
    }
}
