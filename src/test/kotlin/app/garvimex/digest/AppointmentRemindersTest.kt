package app.garvimex.digest

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.MemoryItemEntity
import app.garvimex.push.Notifier
import app.garvimex.push.PhoneReminders
import app.garvimex.push.PushTopic
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Appointment reminders on the phone: the evening before and a lead before the time, as the user sets them. */
@RunWith(RobolectricTestRunner::class)
class AppointmentRemindersTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = CaptureDatabase.open(context, "appointments.db")
    private val zone = ZoneId.systemDefault()
    private fun at(day: Int, hour: Int, minute: Int = 0) = LocalDateTime.of(2030, 5, day, hour, minute).atZone(zone).toInstant().toEpochMilli()

    @After
    fun close() = db.close()

    @Test
    fun anAppointmentIsRemindedTheEveningBeforeAndAheadOfTime() = runBlocking {
        var now = at(6, 12)
        db.memory().insertItems(listOf(MemoryItemEntity(eventId = null, category = "约定", kind = null, content = "看牙医",
            dueText = "2030-05-07 10:00", dueAt = at(7, 10), who = null, lineId = null, status = "Accepted", createdAt = at(6, 11))))
        val runner = DigestRunner(context, db.memory(), LlmClient(), AndroidDigestSettings(context, LlmClient()), { "" }, { false })
        val memory = RoomMemoryRepository(db.memory(), runner, {}, CoroutineScope(Dispatchers.IO), AndroidAppointmentSettings(context))
        val sent = mutableListOf<String>()
        val scheduled = mutableListOf<Long?>()
        // Wired as attachSubscriptions wires it: the items from the push snapshot, the settings from the memory repository.
        val reminders = PhoneReminders(
            context.getSharedPreferences("phone-reminders", Context.MODE_PRIVATE),
            { db.push().snapshot(Long.MIN_VALUE, false) },
            { memory.appointmentReminders.value },
            object : Notifier {
                override suspend fun send(title: String, body: String, deepLink: String?, topic: PushTopic?) {
                    assertEquals(PushTopic.TodoReminder, topic)
                    sent += body
                }
            },
            { next, _ -> scheduled += next },
            now = { now },
        )

        // By default: 21:00 the evening before, then an hour ahead.
        reminders.refresh()
        assertEquals(at(6, 21), scheduled.last())
        now = at(6, 21)
        reminders.refresh(send = true)
        assertTrue(sent.single(), sent.single().startsWith("明天：") && sent.single().endsWith("看牙医"))
        assertEquals(at(7, 9), scheduled.last())

        // Half an hour ahead instead; the change is saved and read back.
        memory.setAppointmentReminders(AppointmentReminders(eveningBefore = false, leadMinutes = 30))
        assertEquals(30, AndroidAppointmentSettings(context).state.value.leadMinutes)
        reminders.refresh()
        assertEquals(at(7, 9, 30), scheduled.last())
        now = at(7, 9, 30)
        reminders.refresh(send = true)
        assertTrue(sent.last(), sent.last().startsWith("即将开始 · ") && sent.last().endsWith("看牙医"))
        assertEquals(2, sent.size)
    }
}
