/*
 * Checks StrongSetup and NotificationTest under Robolectric shadows. The first test turns the
 * notification, exact-alarm and battery-optimization shadows on and then off, and expects exactly
 * those three keys to become not-ok, with missing rising by three, while autostart stays unknown
 * (ok == null). The second test schedules the test notification, fires its alarm's PendingIntent
 * by hand and pumps the main looper until the notification appears.
 */
package app.garvimex.push

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class StrongSetupTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    // The full-screen grant has no shadow here, so it is left out of the comparison.
    private fun off() = StrongSetup.items(context).filter { it.ok == false }.map { it.key }.toSet() - "fullscreen"

    @Test
    fun countsTheSettingsKnownToBeOffAndLeavesVendorOnesUnknown() {
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        val power = shadowOf(context.getSystemService(PowerManager::class.java))
        notifications.setNotificationsEnabled(true)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        power.setIgnoringBatteryOptimizations(context.packageName, true)
        assertEquals(emptySet<String>(), off())
        // A null ok means the state cannot be read, and such an item never appears in off(), which
        // keeps only ok == false.
        assertEquals(null, StrongSetup.items(context).single { it.key == "autostart" }.ok)
        // missing is compared against this baseline, so items that stay unknown or off in both
        // states cancel out.
        val before = StrongSetup.missing(context)

        notifications.setNotificationsEnabled(false)
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        power.setIgnoringBatteryOptimizations(context.packageName, false)
        assertEquals(setOf("notify", "exact", "battery"), off())
        // Turning the three shadows off adds exactly three to the count.
        assertEquals(before + 3, StrongSetup.missing(context))
    }

    @Test
    fun theTestNotificationIsPostedWhenItsAlarmFires() {
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        notifications.setNotificationsEnabled(true)
        LocalNotifier.ensureChannels(context)
        assertTrue(NotificationTest.canPost(context))
        // Channels are created first, which canPost above relies on.
        NotificationTest.schedule(context)
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // The alarm must fall between now and DELAY_MS from now.
        assertTrue(alarm.triggerAtMs - System.currentTimeMillis() in 0..NotificationTest.DELAY_MS)
        // Sending the PendingIntent by hand plays the part of the alarm going off.
        alarm.operation!!.send()
        val deadline = System.currentTimeMillis() + 20_000
        // The broadcast may be handled on later looper turns, so the main looper is idled in a
        // loop until a notification is posted or 20 seconds pass.
        while (notifications.allNotifications.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals("测试通知", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
    }
}
