package app.garvimex.capture

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.garvimex.R

/** Notification channels of capture: the ongoing listening notice and the interruption alert. */
object CaptureNotifications {
    private const val LISTENING = "capture"
    private const val ALERT = "capture-alert"
    internal const val LISTENING_ID = 101
    private const val INTERRUPTED_ID = 102

    fun channels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(LISTENING, "后台聆听", NotificationManager.IMPORTANCE_LOW),
        )
        manager.createNotificationChannel(
            NotificationChannel(ALERT, "聆听中断", NotificationManager.IMPORTANCE_DEFAULT),
        )
    }

    /** Whether the app may post notifications at all (POST_NOTIFICATIONS and the app switch). */
    fun permitted(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** The foreground notice of the capture service; its text follows the tile's subtitle. */
    internal fun listening(context: Context, status: CaptureStatus): Notification =
        NotificationCompat.Builder(context, LISTENING)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(CaptureTilePolicy.subtitle(status))
            .setContentIntent(openApp(context))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()

    /** Capture should be running and is not; a tap opens the app to start it again. */
    fun interrupted(context: Context) {
        channels(context)
        if (!permitted(context)) return
        try {
            NotificationManagerCompat.from(context).notify(
                INTERRUPTED_ID,
                NotificationCompat.Builder(context, ALERT)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setContentTitle("聆听已中断")
                    .setContentText("点这里打开，重新开始聆听")
                    .setContentIntent(openApp(context))
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .build(),
            )
        } catch (_: SecurityException) {
        }
    }

    /** Clears the interruption alert once capture runs again. */
    internal fun recovered(context: Context) {
        NotificationManagerCompat.from(context).cancel(INTERRUPTED_ID)
    }

    private fun openApp(context: Context): PendingIntent? =
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            PendingIntent.getActivity(
                context, LISTENING_ID, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
}
