package app.garvimex.push

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import app.garvimex.capture.CaptureNotifications

/**
 * Sends a test notification [DELAY_MS] from now instead of right away. It goes
 * through a real [AlarmManager] pending intent, so the user can switch to
 * another app and still see the result.
 */
object NotificationTest {
    /** Five seconds between tapping the test and the notification firing. */
    const val DELAY_MS = 5_000L

    /**
     * With FLAG_UPDATE_CURRENT, tapping the test again yields the same pending intent, so the new
     * alarm replaces the pending one rather than stacking a second.
     */
    private const val REQUEST = 9901

    fun schedule(context: Context) {
        val intent = PendingIntent.getBroadcast(
            context,
            REQUEST,
            Intent(context, TestNotificationReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val alarm = context.getSystemService(AlarmManager::class.java)
        // Wall-clock time, matching RTC_WAKEUP: a tap at 1,000 ms fires at about 6,000 ms, or
        // later when the fallback inexact alarm is used.
        val at = System.currentTimeMillis() + DELAY_MS
        // Exact alarms need a runtime grant on Android 12+; when it is missing
        // or refused, fall back to an inexact alarm.
        try {
            if (Build.VERSION.SDK_INT >= 31 && !alarm.canScheduleExactAlarms()) {
                alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent)
            } else {
                alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent)
            }
        } catch (_: SecurityException) {
            // The exact-alarm grant can be missing even after the check passes, so a refusal also
            // lands on the inexact alarm.
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent)
        }
    }

    /**
     * Whether a notification can actually be posted: notifications must be
     * permitted and the reminder channel, if it exists, must not be silenced.
     */
    fun canPost(context: Context): Boolean =
        CaptureNotifications.permitted(context) &&
            context.getSystemService(NotificationManager::class.java)
                .getNotificationChannel("todo-reminder-2")
                ?.importance != NotificationManager.IMPORTANCE_NONE
}
