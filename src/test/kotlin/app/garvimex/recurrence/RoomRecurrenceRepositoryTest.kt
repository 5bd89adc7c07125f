/*
 * Tests RoomRecurrenceRepository over a file database, and in the second test through the app
 * graph with real alarms. In the first test the scheduler is a fake whose scheduleAll sends to an
 * unlimited channel, so after each save or occurrence change the test waits on a receive before
 * reading the repository. The second test runs under GarvimexApp so AppGraph.recurrence uses the
 * app's alarm scheduler, and it polls the shadow AlarmManager with idleUntil until the expected
 * alarms appear.
 */
package app.garvimex.recurrence

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import app.garvimex.AppGraph
import app.garvimex.GarvimexApp
import app.garvimex.data.CaptureDatabase
import app.garvimex.yuban.idleUntil
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class RoomRecurrenceRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = CaptureDatabase.open(context, "recurrence.db")
    /**
     * Unlimited capacity lets trySend never drop a signal, even when no receive is waiting.
     */
    private val scheduled = Channel<Unit>(Channel.UNLIMITED)
    private val repository = RoomRecurrenceRepository(db.recurrence(), CoroutineScope(Dispatchers.IO), object : RecurrenceScheduler {
        override fun scheduleAll() { scheduled.trySend(Unit) }
        override fun cancelOccurrence(ruleId: Long, date: LocalDate) = Unit
    })
    /**
     * 3 March 2025 is a Monday; weekdays 1 and 3 then fall on that Monday and the Wednesday.
     */
    private val monday = LocalDate.of(2025, 3, 3)

    @After
    fun close() = db.close()

    @Test
    fun aWeeklyRuleWithSkippedAndDoneOccurrences() = runBlocking {
        // Weekly on days 1 and 3 at 20:00, starting on the Monday and ending after three
        // occurrences.
        repository.save(
            RecurrenceRule(title = "倒垃圾", type = RecurrenceType.Weekly, weekdays = setOf(1, 3), timeMinutes = 20 * 60,
                startDate = monday, end = RecurrenceEnd.Count, maxCount = 3),
        )
        // Waits for the scheduleAll that the save triggers.
        scheduled.receive()
        val id = repository.rules.first().single().id
        // Over 7 days the rule yields Monday and Wednesday.
        assertEquals(listOf(monday, monday.plusDays(2)), repository.week(monday, 7).first().map { it.date })

        // Each occurrence change also triggers scheduleAll, so each is followed by a receive.
        repository.setOccurrence(id, monday, OccurrenceState.Skipped)
        scheduled.receive()
        repository.setOccurrence(id, monday.plusDays(2), OccurrenceState.Done)
        scheduled.receive()
        // The third and last occurrence (the skipped one counts) is the next Monday.
        val week = repository.week(monday, 14).first()
        // The skipped Monday is absent from the listing; Wednesday carries Done and the next
        // Monday has no state yet.
        assertEquals(listOf(monday.plusDays(2) to OccurrenceState.Done, monday.plusDays(7) to null), week.map { it.date to it.state })

        // Viewed from the Wednesday, today's state is Done and the next date is the following
        // Monday.
        val summary = repository.summaries(monday.plusDays(2)).first().single()
        assertEquals(OccurrenceState.Done, summary.todayState)
        assertEquals(monday.plusDays(7), summary.nextDate)
    }

    /** The app's alarm scheduler arms each coming occurrence; a fired alarm notifies and a skipped day loses its alarm. */
    @Test
    @Config(application = GarvimexApp::class)
    fun aReminderAlarmNotifiesAndASkippedDayIsNotArmed() = runBlocking {
        val tomorrow = LocalDate.now().plusDays(1)
        // Only title, 08:30 and a start of tomorrow are set; the rest keep their defaults.
        AppGraph.recurrence.save(RecurrenceRule(title = "吃药", timeMinutes = 8 * 60 + 30, startDate = tomorrow))
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // Maps the intents of pending ACTION_FIRE alarms by their epochDay extra.
        fun armed() = alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent }
            .filter { it.action == RecurrenceAlarmReceiver.ACTION_FIRE }
            .associateBy { it.getLongExtra("epochDay", 0) }
        // Waits up to 20 seconds for tomorrow's alarm to be armed.
        idleUntil(20_000) { tomorrow.toEpochDay() in armed() }
        val ruleId = armed().getValue(tomorrow.toEpochDay()).getLongExtra("ruleId", 0)

        // Broadcasting a copy of the armed intent acts as the alarm firing.
        armed().getValue(tomorrow.toEpochDay()).let { context.sendBroadcast(Intent(it)) }
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java))
        idleUntil(20_000) { shown.allNotifications.isNotEmpty() }
        // The text joins the title and the 08:30 time with a middle dot.
        assertEquals("吃药 · 08:30", shown.allNotifications.single().extras.getCharSequence("android.text").toString())

        AppGraph.recurrence.setOccurrence(ruleId, tomorrow, OccurrenceState.Skipped)
        // Skipping tomorrow must drop its alarm, and with the default rule the day after is armed
        // instead.
        idleUntil(20_000) { tomorrow.toEpochDay() !in armed() && tomorrow.plusDays(1).toEpochDay() in armed() }
    }
}
