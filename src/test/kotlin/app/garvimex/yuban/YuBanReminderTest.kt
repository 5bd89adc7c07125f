/*
 * Tests task reminders from scheduling to firing. YuBanReminderScheduler.sync turns WorkspaceData
 * into AlarmManager alarms, and after they are cancelled a boot broadcast schedules them again.
 * The receiver turns a fire intent into a notification with two actions. Done records "done" under
 * the reminder key and sends a pause request for the task, while skip records "skipped" and sends
 * none. Robolectric shadows stand in for the alarm and notification services, and broadcast()
 * idles the main looper so receivers have run before each assertion.
 */
package app.garvimex.yuban

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Task reminders: scheduled from the workspace, fired as a notification, done/skip, rebuilt on boot. */
@RunWith(RobolectricTestRunner::class)
class YuBanReminderTest {
    private val fake = FakeYuBan()
    /**
     * Shadow that lists the alarms scheduled so far.
     */
    private val alarms = shadowOf(testContext.getSystemService(AlarmManager::class.java))

    @After fun stop() = fake.stop()

    private fun broadcast(intent: Intent) {
        testContext.sendBroadcast(intent)
        // Runs the receiver before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aReminderIsScheduledFiresAndIsRebuiltAfterBoot() = runBlocking {
        val at = Instant.now().plusSeconds(3600).toString()
        val data = WorkspaceData(
            tasks = listOf(
                TaskItem("t1", "交房租", "scheduled", "agent", "转账", null, null, emptyList(), null, null, at, emptyList()),
                TaskItem("t2", "已完成", "succeeded", "agent", "", null, null, emptyList(), null, null, at, emptyList()),
            ),
            notifications = emptyList(), monitors = emptyList(), artifacts = emptyList(), identityName = "",
        )
        YuBanReminderScheduler.sync(testContext, data)
        // Of the two tasks, which share one reminder time, exactly one alarm results.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(Instant.parse(at).toEpochMilli(), alarm.triggerAtTime)

        // A reboot drops every alarm; the boot receiver schedules them again from the cache.
        testContext.getSystemService(AlarmManager::class.java).cancel(alarm.operation)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(testContext.packageName))
        // The boot broadcast restores exactly one alarm.
        idleUntil { alarms.scheduledAlarms.size == 1 }
    }

    @Test
    fun firingShowsTheReminderAndDoneRecordsItAndPausesTheTask() {
        // Saves the fake's address and token so the receiver's requests reach it.
        connectedSecure(fake)
        val key = "om:t1:2030-01-01T08:00:00Z"
        broadcast(
            Intent(testContext, YuBanReminderReceiver::class.java).setAction(YuBanReminderScheduler.ACTION_FIRE)
                .putExtra("key", key).putExtra("taskId", "t1").putExtra("title", "交房租").putExtra("note", "转账"),
        )
        val shown = shadowOf(testContext.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("交房租", shown.extras.getString("android.title"))
        // The notification offers exactly two actions, done and skip.
        assertEquals(listOf("完成", "跳过"), shown.actions.map { it.title.toString() })
        // Firing also makes a request under /api/agent.
        idleUntil { fake.calls.any { it.startsWith("GET /api/agent") } }

        broadcast(Intent(testContext, YuBanReminderReceiver::class.java).setAction(YuBanReminderScheduler.ACTION_DONE).putExtra("key", key).putExtra("taskId", "t1"))
        val overrides = testContext.getSharedPreferences(ReminderHousekeeping.OVERRIDE_PREFS, Context.MODE_PRIVATE)
        // Done is recorded in the override preferences under the reminder's key.
        assertEquals("done", overrides.getString(key, null))
        idleUntil { fake.calls.any { it.startsWith("POST /api/agent/tasks/t1/control") && it.contains("pause") } }
        // Done removes the notification.
        assertTrue(shadowOf(testContext.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())

        // Skip carries only a key, with no task id.
        broadcast(Intent(testContext, YuBanReminderReceiver::class.java).setAction(YuBanReminderScheduler.ACTION_SKIP).putExtra("key", "om:t2:x"))
        assertEquals("skipped", overrides.getString("om:t2:x", null))
        // Only the earlier done sent a control request; skip added none.
        assertEquals(1, fake.calls.count { it.contains("/control") })
    }
}
