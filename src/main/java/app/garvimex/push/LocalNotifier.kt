package app.garvimex.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.garvimex.MainActivity
import app.garvimex.R
import app.garvimex.capture.CaptureNotifications

class LocalNotifier(
    private val context: Context,
    private val channel: String = CHANNEL
) : Notifier {
    private val channelName = when (channel) {
        TODO_CHANNEL -> ""
        BALANCE_CHANNEL -> ""
        SKILL_GENERATION_CHANNEL -> ""
        else -> ""
    }
    private val urgent = channel == TODO_CHANNEL

    init {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(
            channel,
            channelName,
            if (urgent) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            if (urgent) {
                enableVibration(true)
                vibrationPattern = longArrayOf()
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        })
        if (urgent) manager.deleteNotificationChannel("todo-reminder")
    }

    override suspend fun send(
        title: String,
        body: String,
        deepLink: String?,
        topic: PushTopic?
    ) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val definedChannel = manager.getNotificationChannel(channel)
        // A channel the user switched off reports IMPORTANCE_NONE. In that case, or without
        // permission, error throws IllegalStateException with the channel name instead of posting.
        if (!CaptureNotifications.permitted(context) ||
            definedChannel?.importance == NotificationManager.IMPORTANCE_NONE
        ) error("$channelName")
        // A null deep link leaves the intent without data, and both extras are null.
        val uri = deepLink?.let(Uri::parse)
        val intent = Intent(context, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .apply {
                data = uri
                putExtra("open", uri?.getQueryParameter("open"))
                putExtra("date", uri?.getQueryParameter("date"))
            }
        // All pending intents share request code 0. Android tells them apart by the intent's data,
        // so the same deep link reuses one and FLAG_UPDATE_CURRENT refreshes its extras.
        val pending = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        try {
            // The tag plus the fixed id 100 identifies the notification. A later send with the
            // same deep link, or with none on this channel, replaces it, and setOnlyAlertOnce
            // keeps the replacement from alerting again.
            NotificationManagerCompat.from(context).notify(
                deepLink ?: channel,
                NOTIFICATION_ID,
                NotificationCompat.Builder(context, channel)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                    .setContentIntent(pending)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setPriority(
                        if (urgent) NotificationCompat.PRIORITY_HIGH
                        else NotificationCompat.PRIORITY_DEFAULT
                    )
                    .apply {
                        if (urgent) {
                            setCategory(NotificationCompat.CATEGORY_REMINDER)
                            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        }
                    }
                    .build()
            )
        } catch (_: SecurityException) {
            // Posting can still throw SecurityException, which is reported the same way as the
            // check above.
            error("$channelName")
        }
    }

    companion object {
        const val CHANNEL = "daily-review"
        const val TODO_CHANNEL = "todo-reminder-2"
        const val BALANCE_CHANNEL = "llm-balance"
        const val SKILL_GENERATION_CHANNEL = "skill-generation"
        const val NOTIFICATION_ID = 100

        /**
         * Constructing each notifier is enough, because the init block creates its channel.
         */
        fun ensureChannels(context: Context) {
            listOf(CHANNEL, SKILL_GENERATION_CHANNEL, TODO_CHANNEL, BALANCE_CHANNEL)
                .forEach { LocalNotifier(context, it) }
        }
    }
}
