/*
 * Posts and cancels the app's update notifications on one channel. There are three:
 * update-available, which reopens MainActivity with an extra; install-confirmation, which wraps a
 * caller-supplied intent; and one that opens accessibility settings. Each goes through post, which
 * creates the channel, checks permission and channel importance, and returns whether anything was
 * shown. Fixed ids let each notification replace its own earlier copy and let the dismiss methods
 * cancel it.
 */
package app.garvimex.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.app.NotificationCompat
import app.garvimex.MainActivity
import app.garvimex.R
import app.garvimex.capture.CaptureNotifications

object UpdateNotifications {
    private const val CHANNEL = "app-update"
    /**
     * These ids also serve as PendingIntent request codes, so each kind keeps its own pending
     * intent.
     */
    private const val AVAILABLE = 510
    private const val CONFIRM = 511
    private const val VOICE = 512

    fun available(context: Context, info: UpdateInfo): Boolean {
        val version = info.versionName.replace("-preview.", " 预览版 ")
        // Only the first line of notes is shown; empty notes give empty text.
        val note = info.notes.lineSequence().firstOrNull().orEmpty()
        val open = Intent(context, MainActivity::class.java)
            .putExtra("app.garvimex.open_update", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return post(context, AVAILABLE, "煜办 $version 可以更新", note, open)
    }

    fun confirmation(context: Context, intent: Intent) {
        post(context, CONFIRM, "煜办更新等待确认", "点这里继续安装", intent)
    }

    fun voice(context: Context): Boolean {
        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return post(context, VOICE, "语音输入记录没在运行，点这里重新打开", "煜办需要重新连接语音输入服务", intent)
    }

    fun dismiss(context: Context) {
        context.getSystemService(NotificationManager::class.java).cancel(AVAILABLE)
    }

    fun dismissConfirmation(context: Context) {
        context.getSystemService(NotificationManager::class.java).cancel(CONFIRM)
    }

    private fun post(context: Context, id: Int, title: String, text: String, intent: Intent): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "版本更新", NotificationManager.IMPORTANCE_DEFAULT)
        )
        // Nothing is posted, and false is returned, when permission is missing or the user has
        // turned the channel off.
        if (!CaptureNotifications.permitted(context) ||
            manager.getNotificationChannel(CHANNEL)?.importance == NotificationManager.IMPORTANCE_NONE
        ) return false
        val pending = PendingIntent.getActivity(
            context,
            id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return try {
            manager.notify(
                id,
                NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(pending)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .build(),
            )
            true
        } catch (_: SecurityException) {
            false
        }
    }
}
