package app.garvimex.recordings

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.garvimex.AppGraph
import app.garvimex.data.CaptureDatabase
import app.garvimex.push.AndroidPushChannels
import app.garvimex.push.AudioPush
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Wires the recordings archive: the packer in [AppGraph]; the audio push of [push]'s channels, with
 * an hourly upload per channel that pushes audio (on Wi-Fi where it asks for it) and an hourly
 * sweep that refreshes the upload status.
 */
fun attachRecordingArchive(context: Context, database: CaptureDatabase, push: AndroidPushChannels, scope: CoroutineScope) {
    val sources = RecordingSources(database, File(context.filesDir, "segments"))
    AppGraph.recordingPacker = AndroidRecordingPacker(context, sources, scope)
    push.audioPush = RecordingAudioPush(push, File(context.noBackupFilesDir, "recording-audio"), sources::load)
    val work = WorkManager.getInstance(context)
    work.enqueueUniquePeriodicWork(
        "recording-audio-sweep",
        ExistingPeriodicWorkPolicy.KEEP,
        PeriodicWorkRequestBuilder<RecordingAudioSweepWorker>(1, TimeUnit.HOURS).build(),
    )
    scope.launch {
        push.channels.collect { channels ->
            for (channel in channels) {
                val name = "recording-audio-${channel.id}"
                if (!channel.enabled || channel.subscription.audio == AudioPush.Off) {
                    work.cancelUniqueWork(name)
                    continue
                }
                val wifi = channel.subscription.audioWifiOnly
                work.enqueueUniquePeriodicWork(
                    name,
                    ExistingPeriodicWorkPolicy.UPDATE,
                    PeriodicWorkRequestBuilder<RecordingAudioPushWorker>(1, TimeUnit.HOURS)
                        // The channel id goes under the channel JSON's own id key.
                        .setInputData(workDataOf("" to channel.id, "wifi" to wifi))
                        .setConstraints(
                            Constraints.Builder()
                                .setRequiredNetworkType(if (wifi) NetworkType.UNMETERED else NetworkType.CONNECTED)
                                .build(),
                        )
                        .build(),
                )
            }
        }
    }
}
