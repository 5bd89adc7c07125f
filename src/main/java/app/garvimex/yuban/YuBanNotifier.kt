package app.garvimex.yuban

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.garvimex.R

/**
 * 把工作台里新出现的未读消息推成系统通知。
 *
 * The ids already seen are kept in prefs. The first run after install only records them, so an
 * existing backlog is not pushed at once; later runs notify each unread id not seen before.
 */
object YuBanNotifier {
    private const val PREFS = "yuban_notifier"
    private const val KEY_SEEN = "seen_ids"

    fun notifyNew(context: Context, data: WorkspaceData) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val seen = prefs.getStringSet(KEY_SEEN, null)
        val ids = data.notifications.map { it.id }.toSet()
        prefs.edit().putStringSet(KEY_SEEN, ids).apply()
        if (seen == null) return
        val fresh = data.notifications.filter { !it.read && it.id !in seen }
        if (fresh.isEmpty()) return
        YuBanReminderScheduler.ensureChannel(appContext)
        val open = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
            ?.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            ?.putExtra("open", "messages")
        for (item in fresh) {
            val builder = NotificationCompat.Builder(appContext, YuBanReminderScheduler.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(item.title)
                .setContentText(item.body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(item.body))
                .setAutoCancel(true)
            if (open != null) {
                // The message's id goes along, so MainActivity can follow the link remembered for it.
                builder.setContentIntent(
                    PendingIntent.getActivity(
                        appContext, YuBanReminderScheduler.requestCode("msg:${item.id}"), Intent(open).putExtra("notificationId", item.id),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    ),
                )
            }
            runCatching {
                NotificationManagerCompat.from(appContext)
                    .notify(YuBanReminderScheduler.notificationId("msg:${item.id}"), builder.build())
            }
        }
    }
}
