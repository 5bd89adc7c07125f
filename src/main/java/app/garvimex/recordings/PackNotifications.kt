/*
 * Builds the notifications of a pack job: the ongoing progress one that the worker uses as its
 * foreground notice, and a result notice once the job ends. Both use one low-importance channel.
 * Each job gets its own ids, taken from its id, so the two notices and the notices of different
 * jobs do not replace one another.
 */
package app.garvimex.recordings

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import app.garvimex.R

/** The progress notification of a running recordings pack and the one posted when it ends. */
object PackNotifications {
    private const val CHANNEL = "recording-pack"

    /**
     * Creates the channel on every use, so no separate setup step has to run before a post.
     */
    private fun manager(context: Context): NotificationManager =
        context.getSystemService(NotificationManager::class.java).also {
            it.createNotificationChannel(NotificationChannel(CHANNEL, "录音打包", NotificationManager.IMPORTANCE_LOW))
        }

    // Distinct positive ids per job for the progress and the result.
    private fun foregroundId(id: String) = (id.hashCode() and 0x0fffffff) or 0x40000000
    /**
     * The mask keeps the low 28 bits of the hash, and bit 30 is added, so the sign bit stays
     * clear. Only the result id sets bit 28, so the two ids of one job never collide.
     */
    private fun resultId(id: String) = (id.hashCode() and 0x0fffffff) or 0x50000000

    fun foreground(context: Context, id: String, state: RecordingPackState?): ForegroundInfo {
        manager(context)
        val running = state as? RecordingPackState.Running
        // A state that is not Running shows 0%. For example, a fraction of 0.257 becomes 25.
        val percent = ((running?.fraction ?: 0f) * 100).toInt().coerceIn(0, 100)
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("正在打包录音 · $percent%")
            .setContentText(running?.takeIf { it.total > 0 }?.let { "${it.done}/${it.total} 段" })
            .setProgress(100, percent, false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        return ForegroundInfo(foregroundId(id), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }

    /** Posts the outcome of a finished or failed pack; tapping it opens the app. Best effort. */
    fun finished(context: Context, id: String, state: RecordingPackState?) {
        // Only Done and Failed get a result notice; any other state posts nothing.
        val (title, text) = when (state) {
            is RecordingPackState.Done -> "录音已打包" to "${state.name} · ${state.segments} 段，点此分享"
            is RecordingPackState.Failed -> "录音打包失败" to state.message
            else -> return
        }
        runCatching {
            val open = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                // The per-job request code keeps each job's PendingIntent apart. When there is no
                // launch intent, the notice simply has no tap action.
                PendingIntent.getActivity(context, resultId(id), it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            }
            manager(context).notify(
                resultId(id),
                NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build(),
            )
        }
    }
}
