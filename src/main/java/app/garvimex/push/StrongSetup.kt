package app.garvimex.push

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

/**
 * What a strong reminder needs from the system to ring on time over the lock screen, each with
 * whether it is on: true, false, or null where the phone does not tell (vendor settings).
 */
object StrongSetup {

    data class Item(
        val key: String,
        val title: String,
        val why: String,
        val ok: Boolean?,
        private val action: String,
    ) {
        /** Opens the system page for this item; falls back to the app's details page. */
        fun open(context: Context) {
            val target = if (action == Settings.ACTION_APP_NOTIFICATION_SETTINGS) {
                Intent(action).putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            } else {
                Intent(action, Uri.parse("package:${context.packageName}"))
            }
            runCatching {
                context.startActivity(target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.onFailure {
                runCatching {
                    context.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }
        }
    }

    fun items(context: Context): List<Item> {
        val notifications = context.getSystemService(NotificationManager::class.java)
        val alarms = context.getSystemService(AlarmManager::class.java)
        val power = context.getSystemService(PowerManager::class.java)
        // The reminder channel counts as off when the user silenced it, even with notifications on.
        val channelOn = notifications?.getNotificationChannel("todo-reminder-2")
            ?.let { it.importance != NotificationManager.IMPORTANCE_NONE } ?: true
        return listOf(
            Item(
                "notify", "通知权限", "提醒靠通知弹出，关掉就看不到",
                NotificationManagerCompat.from(context).areNotificationsEnabled() && channelOn,
                Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            ),
            Item(
                "fullscreen", "全屏提醒", "锁屏时直接亮屏弹出闹钟界面",
                if (Build.VERSION.SDK_INT >= 34) notifications?.canUseFullScreenIntent() else true,
                if (Build.VERSION.SDK_INT >= 34) Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT
                else Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            ),
            Item(
                "exact", "闹钟与提醒", "准点响，不被系统推迟",
                if (Build.VERSION.SDK_INT >= 31) alarms?.canScheduleExactAlarms() else true,
                if (Build.VERSION.SDK_INT >= 31) Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                else Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            ),
            Item(
                "battery", "忽略电池优化", "避免系统为省电把提醒压住",
                power?.isIgnoringBatteryOptimizations(context.packageName),
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            ),
            // Vendors keep auto-start in their own settings and do not report it.
            Item(
                "autostart", "允许自启动", "被系统关掉后也能按时响",
                null,
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            ),
        )
    }

    /** How many items are known to be off; unknown ones are not counted. */
    fun missing(context: Context): Int = items(context).count { it.ok == false }
}
