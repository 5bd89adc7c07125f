/*
 * Shows redo work on a low-importance channel. foreground gives WorkManager an ongoing progress
 * notification, with a cancel broadcast to CancelRedoReceiver when a job is known. finished posts
 * a tappable result that reopens MainActivity with the job id, and clear removes it. Result
 * notifications and their pending intents share an id derived from the job id.
 */
package app.garvimex.redo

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

/** 重做工作的通知：前景進度（不可滑掉）與結果。 */
object RedoNotifications {
    private const val CHANNEL = "redo"

    /**
     * Creates the channel on every call, so a later notify never targets a missing channel;
     * repeating it with the same id does not add a second channel.
     */
    private fun manager(context: Context): NotificationManager =
        context.getSystemService(NotificationManager::class.java).apply {
            createNotificationChannel(NotificationChannel(CHANNEL, "重做", NotificationManager.IMPORTANCE_LOW))
        }

    /** 結果通知 id 不能和前景通知同號。 */
    private fun resultId(id: String) = id.hashCode() and 0x0FFF_FFFF or 0x5000_0000

    fun foreground(context: Context, job: RedoJob?): ForegroundInfo {
        manager(context)
        // A null job or any state other than Running leaves the title at its default and the
        // progress bar indeterminate; with a fraction of 0.42, the bar shows 42 of 100.
        val state = job?.state as? RedoJobState.Running
        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(state?.stage ?: "准备重做")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, ((state?.fraction ?: 0f) * 100).toInt(), state == null)
        // The cancel action exists only when a job is given. The per-job action string keeps each
        // job's broadcast PendingIntent distinct, and FLAG_UPDATE_CURRENT refreshes its extras.
        job?.let {
            builder.addAction(
                0,
                "取消",
                PendingIntent.getBroadcast(
                    context,
                    resultId(it.id),
                    Intent(context, CancelRedoReceiver::class.java)
                        .setAction("app.garvimex.cancelRedo." + it.id)
                        .putExtra("app.garvimex.redoJob", it.id),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
        }
        // Fixed id. resultId always yields values from 0x5000_0000 to 0x5FFF_FFFF, so a result
        // notification never replaces this one.
        return ForegroundInfo(
            3071,
            builder.build(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
    }

    fun finished(context: Context, job: RedoJob) {
        // Only Done and Failed produce a notification; every other state returns without posting
        // anything.
        val (text, ok) = when (val s = job.state) {
            is RedoJobState.Done -> s.summary to true
            is RedoJobState.Failed -> s.message to false
            else -> return
        }
        val open = PendingIntent.getActivity(
            context,
            resultId(job.id),
            Intent(context, MainActivity::class.java)
                .setAction("app.garvimex.redoResult." + job.id)
                .putExtra("app.garvimex.redoJob", job.id)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val what = if (job.request.scope == RedoScope.Merge) "合并" else "重做"
        // Failures from notify are swallowed, so reporting a result never throws to the caller.
        runCatching {
            manager(context).notify(
                resultId(job.id),
                NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setContentTitle(if (ok) "${what}完成" else "${what}失败")
                    .setContentText(text)
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build(),
            )
        }
    }

    fun clear(context: Context, id: String) {
        runCatching { manager(context).cancel(resultId(id)) }
    }
}
