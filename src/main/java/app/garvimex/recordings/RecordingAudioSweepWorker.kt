/*
 * Asks the audio push to refresh and reports success; if push setup isn't ready, the work retries
 * instead.
 */
package app.garvimex.recordings

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import app.garvimex.AppGraph
import app.garvimex.push.AndroidPushChannels

/** Refreshes the recording audio push state. */
class RecordingAudioSweepWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val push = AppGraph.push as? AndroidPushChannels ?: return Result.retry()
        val audio = push.audioPush ?: return Result.retry()
        // An exception from refresh escapes doWork, which WorkManager treats as failure.
        audio.refresh()
        return Result.success()
    }
}
