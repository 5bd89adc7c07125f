package app.garvimex.push

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.garvimex.AppGraph
import app.garvimex.MainActivity
import app.garvimex.R
import app.garvimex.GarvimexApp
import app.garvimex.digest.ItemStatus
import app.garvimex.ui.alarm.StrongAlarmActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Todo reminders that do not take no for an answer.
 *
 * A deadline reminder posts a full-screen alarm over the lock screen,
 * rings until the user acts on it, and re-rings every five minutes, up
 * to [MAX_REPEATS] times. Scheduling is local, through AlarmManager.
 */
object StrongReminders {

    private const val ID = 101
    private const val GAP_MS = 5 * 60_000L
    const val MAX_REPEATS = 3
    private const val PREFS = "strong-reminders"
    private const val ACTION_RING = "app.garvimex.strong.RING"
    private const val ACTION_SNOOZE = "app.garvimex.strong.SNOOZE"
    private const val ACTION_DONE = "app.garvimex.strong.DONE"
    private const val ACTION_STOP = "app.garvimex.strong.STOP"
    const val EXTRA_ID = "itemId"
    const val EXTRA_TEXT = "text"
    private const val EXTRA_REPEAT = "repeat"

    private val ACTIONS = listOf(ACTION_RING, ACTION_SNOOZE, ACTION_DONE, ACTION_STOP)

    /**
     * The trailing colon is required: "item:42:x" gives 42, while "item:42" gives null. Digits
     * beyond Long range give null through toLongOrNull.
     */
    fun itemId(key: String): Long? =
        Regex("^item:(\\d+):").find(key)?.groupValues?.get(1)?.toLongOrNull()

    /** Creates the high-importance, vibrating todo-reminder channel. */
    fun channel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val id = "todo-reminder-2"
        // Once the channel exists, the system keeps its settings, so later changes to vibration or
        // importance here do not reach it.
        manager.createNotificationChannel(
            NotificationChannel(id, "待办提醒", NotificationManager.IMPORTANCE_HIGH).apply {
                enableVibration(true)
                // No delay, then three 600 ms buzzes separated by 300 ms pauses.
                vibrationPattern = longArrayOf(0, 600, 300, 600, 300, 600)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            },
        )
    }

    // ---------- Reminder text, kept through the re-rings ----------

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun save(context: Context, id: Long, body: String) {
        // Keyed by the item id as a string. sweep relies on every key parsing back to a Long.
        prefs(context).edit().putString(id.toString(), body).apply()
    }

    fun body(context: Context, id: Long): String? =
        prefs(context).getString(id.toString(), null)

    private fun clear(context: Context, id: Long) {
        prefs(context).edit().remove(id.toString()).apply()
    }

    // ---------- The clock ----------

    private fun intent(context: Context, action: String, id: Long, repeat: Int = 0) =
        Intent(context, StrongReminderReceiver::class.java)
            .setAction(action)
            .putExtra(EXTRA_ID, id)
            .putExtra(EXTRA_REPEAT, repeat)

    private fun broadcast(context: Context, action: String, id: Long, repeat: Int = 0) =
        PendingIntent.getBroadcast(
            context,
            // Per item and per action, distinct from each other so one
            // stop cannot cancel another's pending ring.
            (id * ACTIONS.size + ACTIONS.indexOf(action)).toInt(),
            intent(context, action, id, repeat),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    // ---------- Ring ----------

    fun ring(context: Context, id: Long, body: String, repeat: Int) {
        val notifId = id.toInt()
        val deepLink = PendingIntent.getActivity(
            context,
            notifId,
            Intent(context, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .setData(Uri.parse("garvimex://today?open=todos"))
                .putExtra("open", "todos"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The full-screen alarm activity is both the full-screen intent
        // and the content intent; it gets the todo text directly.
        val text = text(body)
        val fullScreen = PendingIntent.getActivity(
            context,
            notifId + 1,
            Intent(context, StrongAlarmActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_TEXT, text),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The first ring (repeat 0) has the plain title. Repeat 2 shows "第 3 次提醒", counting the
        // first ring as 1.
        val notification = NotificationCompat.Builder(context, "todo-reminder-2")
            .setSmallIcon(R.drawable.ic_notify)
            .setColor(0xFFE8582A.toInt())
            .setContentTitle("到点了" + if (repeat == 0) "" else " · 第 ${repeat + 1} 次提醒")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setFullScreenIntent(fullScreen, true)
            // Anything short of an explicit button is not acknowledgement.
            .setOngoing(true)
            .setOnlyAlertOnce(false)
            .setContentIntent(fullScreen)
            // Swiping it away stops the reminder.
            .setDeleteIntent(broadcast(context, ACTION_STOP, id))
            .addAction(0, "5 分钟后", broadcast(context, ACTION_SNOOZE, id))
            .addAction(0, "已完成", broadcast(context, ACTION_DONE, id))
            .addAction(0, "不再响", broadcast(context, ACTION_STOP, id))
            .build()

        try {
            // Tag "strong:<id>" plus the shared ID 101 gives one notification per item. Each
            // re-ring replaces it instead of stacking.
            @Suppress("MissingPermission")
            NotificationManagerCompat.from(context).notify(tag(id), ID, notification)
        } catch (_: SecurityException) {
            // Notification permission missing: give up on this ring.
            return
        }
        // A failure to play the alarm sound must not stop the repeat schedule.
        runCatching {
            // The player's callback fully stops the reminder for the id it hands back.
            AlarmPlayer.start(context, id) { dismiss(context, it) }
        }

        // Repeats 1 to 3 follow the first ring, so there are four rings in all, the last 15
        // minutes after the first.
        if (repeat < MAX_REPEATS) {
            alarm(context, id, System.currentTimeMillis() + GAP_MS, repeat + 1)
        } else {
            cancelAlarm(context, id)
        }
    }

    private fun tag(id: Long) = "strong:$id"

    private fun alarm(context: Context, id: Long, at: Long, repeat: Int) {
        val manager = context.getSystemService(AlarmManager::class.java)
        val pending = broadcast(context, ACTION_RING, id, repeat)
        // Exact when allowed; otherwise, or if that is refused, inexact.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || manager.canScheduleExactAlarms()) {
            try {
                // RTC_WAKEUP with AllowWhileIdle so the ring fires even when the device sleeps or
                // dozes.
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
                return
            } catch (_: SecurityException) {
            }
        } else {
            try {
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
                return
            } catch (_: SecurityException) {
            }
        }
        // Reached only after a first attempt threw. This call is not caught, so a refusal here
        // propagates to the caller.
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
    }

    private fun cancelAlarm(context: Context, id: Long) {
        // The repeat extra is ignored when matching, so this cancels whichever ring is pending for
        // the item.
        context.getSystemService(AlarmManager::class.java)
            .cancel(broadcast(context, ACTION_RING, id))
    }

    /**
     * Stops every saved reminder whose item is no longer an accepted,
     * undeleted strong reminder in the snapshot.
     */
    fun sweep(context: Context, snapshot: PushSnapshot) {
        // Same test as the RING check in handle. Keep the two in step, or sweep and ring will
        // disagree.
        val eligible = snapshot.items
            .filter { !it.deleted && it.status == "Accepted" && it.strongReminder }
            .map { it.id }
            .toSet()
        // Keys that are not numbers are skipped. Every id that save wrote but is no longer
        // eligible is stopped.
        prefs(context).all.keys
            .mapNotNull(String::toLongOrNull)
            .filterNot(eligible::contains)
            .forEach { stop(context, it) }
    }

    fun stop(context: Context, id: Long) {
        AlarmPlayer.silence(id)
        cancelAlarm(context, id)
        // With the text gone, a RING already in flight ends at the body lookup instead of ringing.
        clear(context, id)
        NotificationManagerCompat.from(context).cancel(tag(id), ID)
    }

    fun dismiss(context: Context, id: Long) {
        stop(context, id)
    }

    fun snooze(context: Context, id: Long) {
        AlarmPlayer.silence(id)
        NotificationManagerCompat.from(context).cancel(tag(id), ID)
        // Ring again in five minutes with a fresh set of repeats, as long
        // as the reminder text is still saved.
        if (body(context, id) != null) {
            // This is the same PendingIntent as the scheduled ring, so AlarmManager replaces that
            // alarm instead of adding a second one. Repeats restart at 0.
            alarm(context, id, System.currentTimeMillis() + GAP_MS, 0)
        }
    }

    fun done(context: Context, id: Long) {
        stop(context, id)
        // If the graph is not ready, the alarm still stops, but the item's status is left
        // unchanged.
        if (AppGraph.isReady) {
            AppGraph.memory.setItemStatus(id, ItemStatus.Done)
        }
    }

    /** What to put in the body: drop the prefix, keep the todo. */
    fun text(body: String): String = body.removePrefix("待办到期 · ")

    internal fun handle(context: Context, intent: Intent, scope: CoroutineScope, finished: () -> Unit) {
        val itemId = intent.getLongExtra(EXTRA_ID, -1L)
        // A missing id reads as -1, and the broadcast ends with nothing done.
        if (itemId < 0) {
            finished()
            return
        }
        when (intent.action) {
            // The database read runs off the main thread. finally releases the broadcast on every
            // path, early returns included.
            ACTION_RING -> scope.launch(Dispatchers.IO) {
                try {
                    val body = body(context, itemId) ?: return@launch
                    val memory = (context.applicationContext as GarvimexApp).database.memory()
                    val item = memory.itemIncludingDeleted(itemId)
                    // Re-checked before every ring, so an item that was deleted, changed status or
                    // lost its flag stops instead of ringing.
                    if (item == null || item.deleted || item.status != "Accepted" || !item.strongReminder) {
                        stop(context, itemId)
                        return@launch
                    }
                    ring(context, itemId, body, intent.getIntExtra(EXTRA_REPEAT, 0))
                } catch (_: Exception) {
                    // A failed lookup or ring ends quietly.
                } finally {
                    finished()
                }
            }
            // The remaining actions run synchronously inside onReceive.
            ACTION_SNOOZE -> {
                snooze(context, itemId)
                finished()
            }
            ACTION_DONE -> {
                done(context, itemId)
                finished()
            }
            ACTION_STOP -> {
                dismiss(context, itemId)
                finished()
            }
            else -> finished()
        }
    }
}
