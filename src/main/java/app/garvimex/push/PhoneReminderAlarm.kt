package app.garvimex.push

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Exact phone-reminder timing. Distinct from [NotificationTest]'s
 * diagnostic alarm (request code 9901) — its own pending intent and cancel
 * with no effect on any test already in flight.
 */
object PhoneReminderAlarm {
    /**
     * A fixed request code and an equal intent give one shared slot. Each set replaces the alarm
     * already armed, and cancel matches it.
     */
    private fun pending(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            531,
            Intent(context, PhoneReminderReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /** Re-arms (or, when [at] is null, cancels) the single shared alarm slot. */
    fun set(
        context: Context,
        at: Long?,
    ) {
        val alarm = context.getSystemService(AlarmManager::class.java)
        if (at == null) {
            // Cancel works because pending() rebuilds a PendingIntent equal to the one that was
            // armed.
            alarm.cancel(pending(context))
            return
        }
        try {
            // Without the exact-alarm grant the reminder may fire late, but it still fires.
            if (Build.VERSION.SDK_INT >= 31 && !alarm.canScheduleExactAlarms()) {
                alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(context))
            } else {
                alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(context))
            }
        } catch (_: SecurityException) {
            // Exact alarms were refused; fall back to an inexact one.
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(context))
        }
    }
}
