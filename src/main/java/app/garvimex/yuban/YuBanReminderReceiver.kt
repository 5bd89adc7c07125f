/*
 * Turns reminder broadcasts into notifications and handles the buttons on them. A plain reminder
 * intent posts a high-priority notification with open, done and skip actions. For keys not
 * starting with "test:", it then refetches the workspace to resync the schedule. The done and skip
 * actions send broadcasts back to this receiver, which cancel the notification and store the
 * outcome for that key in private preferences. Network calls run on an IO coroutine under goAsync,
 * and the pending result is finished in finally.
 */
package app.garvimex.yuban

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.garvimex.MainActivity
import app.garvimex.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class YuBanReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // A missing key becomes the empty string, which still flows into request codes,
        // notification ids and preference keys.
        val key = intent.getStringExtra("key").orEmpty()
        if (action == "app.garvimex.yuban.REMINDER_DONE" || action == "app.garvimex.yuban.REMINDER_SKIP") {
            handleAction(context, action, intent, key)
            return
        }
        val title = intent.getStringExtra("title") ?: "煜办提醒"
        val note = intent.getStringExtra("note").orEmpty()
        show(context, key, title, note)
        // Test reminders only show the notification and never trigger a network resync.
        if (!key.startsWith("test:")) refreshSchedule(context)
    }

    private fun handleAction(context: Context, action: String, intent: Intent, key: String) {
        YuBanReminderScheduler.cancelNotification(context, key)
        // For test keys the notification is dismissed but no outcome is recorded and no pause is
        // sent.
        if (key.startsWith("test:")) return
        val done = action == "app.garvimex.yuban.REMINDER_DONE"
        context.getSharedPreferences("yuban_reminder_overrides", Context.MODE_PRIVATE)
            .edit().putString(key, if (done) "done" else "skipped").apply()
        // The task id is the second colon-separated part of the key, set in show, so "a:42:b"
        // gives "42". A key without a colon yields null there, which becomes blank here, so no
        // pause is sent.
        val taskId = intent.getStringExtra("taskId").orEmpty()
        if (done && taskId.isNotBlank()) {
            // goAsync keeps the broadcast alive past onReceive until finish is called after the
            // pause request.
            val pending = goAsync()
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val store = YuBanSecureStore(context)
                    val token = store.token()
                    if (!token.isNullOrBlank()) YuBanApi(store).control(taskId, "pause")
                } finally {
                    pending.finish()
                }
            }
        }
    }

    private fun refreshSchedule(context: Context) {
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val store = YuBanSecureStore(context)
                val token = store.token()
                if (!token.isNullOrBlank()) {
                    val result = YuBanApi(store).workspace()
                    // Only a successful workspace result resyncs, and any other result leaves
                    // existing alarms as they are.
                    if (result is ApiResult.Ok) YuBanReminderScheduler.sync(context, result.value)
                }
            } finally {
                pending.finish()
            }
        }
    }

    private fun show(context: Context, key: String, title: String, note: String) {
        // The channel is ensured before building, so posting to it does not fail on a fresh
        // install.
        YuBanReminderScheduler.ensureChannel(context)
        // The offsets +1, +2 and +3 from the key's request code keep the three PendingIntents
        // distinct, so FLAG_UPDATE_CURRENT does not overwrite one with another.
        val open = PendingIntent.getActivity(
            context,
            YuBanReminderScheduler.requestCode(key) + 1,
            Intent(context, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("open", "reminders"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val done = PendingIntent.getBroadcast(
            context,
            YuBanReminderScheduler.requestCode(key) + 2,
            Intent(context, YuBanReminderReceiver::class.java)
                .setAction("app.garvimex.yuban.REMINDER_DONE")
                .putExtra("key", key)
                .putExtra("taskId", key.split(':').getOrNull(1)),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val skip = PendingIntent.getBroadcast(
            context,
            YuBanReminderScheduler.requestCode(key) + 3,
            Intent(context, YuBanReminderReceiver::class.java)
                .setAction("app.garvimex.yuban.REMINDER_SKIP")
                .putExtra("key", key),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, "yuban-reminder-2")
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(title)
            .setContentText(note)
            .setStyle(NotificationCompat.BigTextStyle().bigText(note))
            .setContentIntent(open)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .addAction(0, "完成", done)
            .addAction(0, "跳过", skip)
            .build()
        // The id comes from the key, so a repeat reminder with the same key replaces the earlier
        // notification. runCatching drops failures such as a missing notification permission.
        runCatching { NotificationManagerCompat.from(context).notify(YuBanReminderScheduler.notificationId(key), notification) }
    }
}
