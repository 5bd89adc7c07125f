package app.garvimex.push

import android.app.NotificationManager
import android.content.Context
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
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
        assertEquals(null, StrongSetup.items(context).single { it.key == "autostart" }.ok)
        val before = StrongSetup.missing(context)

        notifications.setNotificationsEnabled(false)
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        power.setIgnoringBatteryOptimizations(context.packageName, false)
        assertEquals(setOf("notify", "exact", "battery"), off())
        assertEquals(before + 3, StrongSetup.missing(context))
    }
}
