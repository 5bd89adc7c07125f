/*
 * Builds and posts the notifications of one export job: a quiet, ongoing progress notification
 * with a cancel action for the foreground worker, then a tappable result notification once the job
 * is done or failed. Every entry point first registers the shared channel through manager. Each
 * job gets two separate notification ids from its id hash, which also serve as PendingIntent
 * request codes.
 */
package app.garvimex.transcribe

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import app.garvimex.MainActivity
import app.garvimex.R

/**
 * Builds the foreground notification for a running export and posts the
 * result notification once the job has finished.
 */
object ExportNotifications {
    private const val CHANNEL = "audio-export"

    /**
     * Registers the channel on every call, so posting never depends on an earlier call having
     * created it; re-creating an existing channel does not duplicate it.
     */
    private fun manager(context: Context): NotificationManager {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                "录音导出",
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        return manager
    }

    /**
     * Keeps 28 bits of the hash and sets tag 0x2, so foreground ids lie in 0x20000000..0x2FFFFFFF
     * and never equal a result id; for example, hashCode -1 gives 0x2FFFFFFF.
     */
    private fun foregroundId(id: String) = (id.hashCode() and 0x0fffffff) or 0x20000000
    /**
     * Same masking with tag 0x3, giving 0x30000000..0x3FFFFFFF, so the result notification never
     * replaces the progress notification.
     */
    private fun resultId(id: String) = (id.hashCode() and 0x0fffffff) or 0x30000000

    fun foreground(context: Context, job: ExportJob): ForegroundInfo {
        manager(context)
        // Any state other than Running shows 0%; the value is scaled and clamped, so 0.456 gives
        // 45 and 1.2 gives 100.
        val fraction = (job.state as? ExportJobState.Running)?.fraction ?: 0f
        val percent = (fraction * 100).toInt().coerceIn(0, 100)
        // Intent equality ignores extras, so the per-job action and request code keep one job's
        // cancel intent from being overwritten by FLAG_UPDATE_CURRENT for another job; the
        // receiver reads the job id from the extra.
        val cancel = PendingIntent.getBroadcast(
            context,
            foregroundId(job.id),
            Intent(context, CancelExportReceiver::class.java)
                .setAction("app.garvimex.cancelExport.${job.id}")
                .putExtra("app.garvimex.exportJob", job.id),
            PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE,
        )
        // Ongoing and alert-once, so repeated progress updates under the same id re-post silently.
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("正在导出 · ${job.title} · $percent%")
            .setProgress(100, percent, false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(0, "取消", cancel)
            .build()
        // Using the same foregroundId here lets clear remove this notification later.
        return ForegroundInfo(
            foregroundId(job.id),
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
    }

    // Big text so a long failure message is shown in full.
    internal fun result(context: Context, job: ExportJob): Notification {
        manager(context)
        // Opens the main activity, reusing an instance already on top; the per-job action keeps
        // different jobs' open intents apart.
        val open = PendingIntent.getActivity(
            context,
            resultId(job.id),
            Intent(context, MainActivity::class.java)
                .setAction("app.garvimex.exportResult.${job.id}")
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )
                .putExtra("app.garvimex.exportJob", job.id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Failed jobs show their message, and every other state gets the fixed prompt.
        val text = (job.state as? ExportJobState.Failed)?.message
            ?: "点此试听、保存或分享"
        // Every state other than Done gets the failure title, so callers must filter out running
        // and cancelled jobs first, as finished does.
        return NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(
                (if (job.state is ExportJobState.Done) "录音已导出" else "录音导出失败") +
                    " · ${job.title}",
            )
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
    }

    /**
     * Posts the result notification for a finished (done or failed) job.
     * Best-effort: any failure while posting is swallowed.
     */
    fun finished(context: Context, job: ExportJob) {
        // Running and cancelled jobs get no result notification.
        if (job.state !is ExportJobState.Done && job.state !is ExportJobState.Failed) return
        runCatching { manager(context).notify(resultId(job.id), result(context, job)) }
    }

    /**
     * Removes the result and foreground notifications of this export.
     */
    fun clear(context: Context, id: String) {
        // Both ids come from the same job id, so this removes exactly what foreground and finished
        // posted.
        manager(context).cancel(resultId(id))
        manager(context).cancel(foregroundId(id))
    }
}
