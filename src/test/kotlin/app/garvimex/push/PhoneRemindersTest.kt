/*
 * Checks that a due to-do turns into a phone notification while a later one is handed to scheduled
 * work. The test seeds two to-dos in a file-backed database and wires PhoneReminders to read them
 * through the push snapshot query, post through LocalNotifier and schedule through
 * schedulePhoneReminder. It then calls refresh once and inspects the shadow notification manager
 * and the test WorkManager.
 */
package app.garvimex.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.MemoryItemEntity
import app.garvimex.digest.AppointmentReminders
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Phone reminders built as attachSubscriptions builds them, over a temp-file database. */
@RunWith(RobolectricTestRunner::class)
class PhoneRemindersTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A file-backed database named reminders-test.db, closed after each test by close().
     */
    private val db = CaptureDatabase.open(context, "reminders-test.db")

    @After
    fun close() = db.close()

    @Test
    fun aDueTodoIsNotifiedAndTheNextOneIsScheduled() = runBlocking(Dispatchers.IO) {
        // WorkManager is initialized with a synchronous executor before schedulePhoneReminder can
        // run, so the unique work it enqueues can be queried at the end of the test.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val now = System.currentTimeMillis()
        fun todo(content: String, due: Long) = MemoryItemEntity(
            eventId = null, category = "待办", kind = "我要做", content = content, dueText = "2026-01-01 08:00", dueAt = due, who = null,
            lineId = null, status = "Accepted", createdAt = now - 3_600_000,
        )
        // One to-do is a minute overdue and the other is due in three hours, so exactly one
        // notification is expected and the other is left to the schedule.
        db.memory().insertItems(listOf(todo("交房租", now - 60_000), todo("取快递", now + 3 * 3_600_000)))
        val reminders = PhoneReminders(
            prefs = context.getSharedPreferences("phone-reminders", Context.MODE_PRIVATE),
            source = { db.push().snapshot(Long.MIN_VALUE, false) },
            settings = { AppointmentReminders(eveningBefore = false, leadMinutes = null) },
            notifier = LocalNotifier(context, "todo-reminder-2"),
            schedule = { at, overdue -> schedulePhoneReminder(context, at, overdue) },
            strongNotifier = StrongReminderNotifier(context),
        )
        // For this pair of one due and one future to-do, refresh with send = true is expected to
        // return false.
        assertFalse(reminders.refresh(send = true))
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("待办提醒", posted.extras.getString(Notification.EXTRA_TITLE))
        // Only the ending is checked, so the text may carry any prefix but must end with a space
        // and the overdue to-do's content.
        assertEquals(true, posted.extras.getCharSequence(Notification.EXTRA_TEXT)?.endsWith(" 交房租"))
        // A single ENQUEUED entry under REMINDER_WORK shows that a next reminder was scheduled,
        // while only the overdue to-do was posted.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(REMINDER_WORK).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
    }
}
