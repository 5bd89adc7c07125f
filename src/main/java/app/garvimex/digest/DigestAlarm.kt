/*
 * Keeps at most one wake-up broadcast to DigestAlarmReceiver, set for the next digest time point.
 * It cancels the broadcast when the mode is not TimePoints or no point remains. Each alarm carries
 * its target time and the following point as its expiry. The chosen target is reported through
 * timing.next, and cancel reports null.
 */
package app.garvimex.digest

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

class DigestAlarm(
    private val context: Context,
    private val timing: AndroidDigestTiming,
) {
    private val alarms get() = context.getSystemService(AlarmManager::class.java)

    /**
     * The fixed request code 530 and FLAG_UPDATE_CURRENT make every call address one
     * PendingIntent. So cancel() matches the scheduled alarm even with default extras, and a new
     * schedule replaces the old extras.
     */
    private fun pending(target: Long = 0L, expires: Long = 0L) =
        PendingIntent.getBroadcast(
            context,
            530,
            Intent(context, DigestAlarmReceiver::class.java)
                .putExtra(TARGET, target)
                .putExtra(EXPIRES, expires),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    fun cancel() {
        alarms.cancel(pending())
        timing.next(null)
    }

    fun schedule(now: Long = System.currentTimeMillis()) {
        if (timing.mode.value != DigestMode.TimePoints) {
            cancel()
            return
        }
        val target = DigestTime.next(timing.timePoints.value, now)
        if (target == null) {
            cancel()
            return
        }
        // Expiry is the time point after the target. requireNotNull throws
        // IllegalArgumentException if no later point is found.
        val expires = DigestTime.next(timing.timePoints.value, target)
        val intent = pending(target, requireNotNull(expires))
        // Uses an exact alarm only when timing allows it. Otherwise it falls back to an inexact
        // idle-allowed alarm, and it does the same if the exact call throws SecurityException.
        try {
            if (timing.canScheduleExact()) {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, target, intent)
            } else {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, target, intent)
            }
        } catch (_: SecurityException) {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, target, intent)
        }
        timing.next(target)
    }

    companion object {
        const val TARGET = "digest-target"
        const val EXPIRES = "digest-expires"

        /** 到点后最多再等多久仍可处理本轮整理。 */
        const val NETWORK_GRACE_MS = 30 * 60_000L

        /**
         * Reports true only when the active network's capabilities exist and include internet
         * access. With no active network, the capabilities are null and the result is false.
         */
        fun online(context: Context): Boolean {
            val manager = context.getSystemService(ConnectivityManager::class.java)
            val active = manager.activeNetwork
            return manager.getNetworkCapabilities(active)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        }
    }
}
