/*
 * Keeps local alarms for task reminders in step with the latest task list. sync saves the tasks
 * that have a next run time as JSON in private preferences, or reloads that cache. It then cancels
 * every alarm recorded under the stored keys and sets broadcast alarms to the reminder receiver
 * for up to 100 upcoming tasks in a 30-day window, recording their keys. Alarms can only be found
 * again through those keys: each key gives a request code, and cancelAlarms rebuilds a matching
 * PendingIntent from it. So sync and clearOpenMuse must cancel before the key set is replaced or
 * removed. scheduleTest sets a one-off alarm outside that key set.
 */
package app.garvimex.yuban

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import java.time.Instant
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * 客户端定时提醒：按任务的下一次运行时间，用闹钟在 [WINDOW_DAYS] 天窗口内到点响铃。
 */
object YuBanReminderScheduler {
    const val ACTION_FIRE = "app.garvimex.yuban.REMINDER_FIRE"
    const val ACTION_DONE = "app.garvimex.yuban.REMINDER_DONE"
    const val ACTION_SKIP = "app.garvimex.yuban.REMINDER_SKIP"
    const val EXTRA_KEY = "key"
    const val EXTRA_TASK_ID = "taskId"
    const val EXTRA_TITLE = "title"
    const val EXTRA_NOTE = "note"
    const val EXTRA_AT = "at"

    const val CHANNEL_ID = "yuban-reminder-2"
    private const val PREFS = "yuban_schedule"
    private const val KEYS = "scheduled_keys"
    private const val CACHE = "cached_tasks"
    private const val WINDOW_DAYS = 30L
    private const val MAX_ALARMS = 100

    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val existing = manager.getNotificationChannel(CHANNEL_ID)
        // An existing channel only gets its description set again, because Android ignores later
        // changes to a created channel's importance, sound or vibration; those are set only on
        // first creation below.
        if (existing != null) {
            existing.description = "煜办任务与提醒"
            manager.createNotificationChannel(existing)
            return
        }
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val channel = NotificationChannel(CHANNEL_ID, "煜办提醒", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "煜办任务与提醒"
            setSound(sound, attrs)
            enableVibration(true)
            enableLights(true)
            lightColor = 0xFFFF8A3D.toInt()
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        manager.createNotificationChannel(channel)
    }

    /** data==null：用缓存重排；非 null：用这次的工作区数据刷新缓存并重排。 */
    suspend fun sync(context: Context, data: WorkspaceData? = null) {
        ensureChannel(context)
        val appContext = context.applicationContext
        val shared = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val tasks = if (data != null) {
            // Tasks without nextRunAt are dropped here, so they never reach the cache or the alarm
            // list.
            val cached = data.tasks.mapNotNull { task ->
                task.nextRunAt?.let { CachedTask(task.id, task.title, task.prompt, it, task.status) }
            }
            saveCache(shared, cached)
            cached
        } else {
            loadCache(shared)
        }

        // Old alarms are cancelled with the previous run's keys before new ones are set, so tasks
        // that moved, finished or left the window stop firing. This must run before the key set is
        // overwritten at the end.
        cancelAlarms(appContext, shared)
        val now = System.currentTimeMillis()
        // With WINDOW_DAYS 30 the horizon is now + 2,592,000,000 ms, so a task due 31 days out is
        // skipped until a later sync brings it inside the window.
        val horizon = now + TimeUnit.DAYS.toMillis(WINDOW_DAYS)
        val scheduled = tasks
            .filter { it.status in setOf("scheduled", "running", "waiting_input", "waiting_approval") }
            .mapNotNull { task ->
                val at = runCatching { Instant.parse(task.nextRunAt).toEpochMilli() }.getOrNull() ?: return@mapNotNull null
                if (at <= now || at > horizon) return@mapNotNull null // 只排窗口内、未来的；过去的不补发
                task to at
            }
            .sortedBy { (_, at) -> at }
            .take(MAX_ALARMS) // 只排最近的 MAX_ALARMS 条
        val keys = mutableSetOf<String>()
        for ((task, at) in scheduled) {
            // The key includes the run time, so a task moved to a new time gets a new key and
            // request code.
            val key = key(task.taskId, task.nextRunAt)
            val intent = Intent(appContext, YuBanReminderReceiver::class.java)
                .setAction(ACTION_FIRE)
                .putExtra(EXTRA_KEY, key)
                .putExtra(EXTRA_TASK_ID, task.taskId)
                .putExtra(EXTRA_TITLE, task.title)
                .putExtra(EXTRA_NOTE, task.note)
                .putExtra(EXTRA_AT, task.nextRunAt)
            // PendingIntents match on action and target class, not extras. FLAG_UPDATE_CURRENT
            // therefore refreshes the extras of a matching one, and cancelAlarms can find it again
            // with a bare intent.
            val pending = PendingIntent.getBroadcast(
                appContext, requestCode(key), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val alarmManager = appContext.getSystemService(AlarmManager::class.java) ?: continue
            try {
                // Exact alarms are used below Android S, or on S and above when the user has
                // granted exact-alarm access.
                if (canExact(alarmManager)) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
                } else {
                    // S+ 未授权精确闹钟时，改用非精确预约
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
                }
            } catch (_: SecurityException) {
                // If the exact call is refused at runtime, the same time is still booked as an
                // inexact alarm.
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            }
            // Only keys for alarms actually set are recorded; a missing AlarmManager skips the key
            // too.
            keys += key
        }
        shared.edit().putStringSet(KEYS, keys).apply()
    }

    /** 取消全部预约并清掉任务缓存。 */
    fun clearOpenMuse(context: Context) {
        val appContext = context.applicationContext
        val shared = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        cancelAlarms(appContext, shared)
        // The keys are removed only after cancelAlarms has read them; removing them first would
        // leave those alarms orphaned.
        shared.edit().remove(CACHE).remove(KEYS).apply()
    }

    /** 权限验证用：约 delayMillis 后响一条测试提醒（不读缓存、不影响任务预约）。 */
    fun scheduleTest(context: Context, delayMillis: Long = 5_000L) {
        ensureChannel(context)
        val appContext = context.applicationContext
        // The "test:" key is never stored under KEYS, so neither sync nor clearOpenMuse cancels
        // this alarm. The timestamp gives each test its own request code.
        val key = "test:${System.currentTimeMillis()}"
        val intent = Intent(appContext, YuBanReminderReceiver::class.java)
            .setAction(ACTION_FIRE)
            .putExtra(EXTRA_KEY, key)
            .putExtra(EXTRA_TITLE, "煜办测试提醒")
            .putExtra(EXTRA_NOTE, "通知、铃声和震动如果都正常，就说明提醒通道可用。")
        val pending = PendingIntent.getBroadcast(
            appContext,
            requestCode(key),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val alarmManager = appContext.getSystemService(AlarmManager::class.java) ?: return
        val at = System.currentTimeMillis() + delayMillis
        try {
            if (canExact(alarmManager)) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            }
        } catch (_: SecurityException) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        }
    }

    /** 清掉这条 key 对应的通知（不动预约）。 */
    fun cancelNotification(context: Context, key: String) {
        NotificationManagerCompat.from(context).cancel(notificationId(key))
    }

    /** 由 key 得出的稳定通知 id。 */
    fun notificationId(key: String): Int = (key.hashCode() and 0x0FFFFFFF) + 1

    /**
     * Masking keeps 30 bits, so the largest result is 1,073,741,823 + 800,100, which stays
     * positive and below Int.MAX_VALUE.
     */
    fun requestCode(key: String): Int = (key.hashCode() and 0x3FFFFFFF) + 800_100

    /**
     * The "om:" prefix keeps task keys apart from "test:" keys.
     */
    private fun key(taskId: String, nextRunAt: String): String = "om:$taskId:$nextRunAt"

    private fun canExact(alarmManager: AlarmManager): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()

    private fun cancelAlarms(context: Context, shared: SharedPreferences) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        // A missing set reads as empty, so a first sync cancels nothing.
        val keys = shared.getStringSet(KEYS, emptySet()).orEmpty()
        for (key in keys) {
            val intent = Intent(context, YuBanReminderReceiver::class.java).setAction(ACTION_FIRE)
            val pending = PendingIntent.getBroadcast(
                context, requestCode(key), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            alarmManager.cancel(pending)
        }
    }

    private fun saveCache(shared: SharedPreferences, tasks: List<CachedTask>) {
        val array = JSONArray()
        tasks.forEach { task ->
            array.put(
                JSONObject()
                    .put("id", task.taskId)
                    .put("title", task.title)
                    .put("note", task.note)
                    .put("nextRunAt", task.nextRunAt)
                    .put("status", task.status),
            )
        }
        shared.edit().putString(CACHE, array.toString()).apply()
    }

    private fun loadCache(shared: SharedPreferences): List<CachedTask> {
        // A missing or blank cache yields no tasks, so sync then only cancels the old alarms.
        val raw = shared.getString(CACHE, null).orEmpty()
        if (raw.isBlank()) return emptyList()
        // Any JSON parse failure returns an empty list. Entries that are not objects are skipped,
        // and missing fields become empty strings through optString.
        return runCatching {
            val array = JSONArray(raw)
            val result = mutableListOf<CachedTask>()
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                result += CachedTask(
                    item.optString("id"),
                    item.optString("title"),
                    item.optString("note"),
                    item.optString("nextRunAt"),
                    item.optString("status"),
                )
            }
            result
        }.getOrDefault(emptyList())
    }

    /**
     * This is the stored snapshot of one task; note holds the task's prompt and is shown as the
     * reminder text.
     */
    private data class CachedTask(
        val taskId: String,
        val title: String,
        val note: String,
        val nextRunAt: String,
        val status: String,
    )
}
