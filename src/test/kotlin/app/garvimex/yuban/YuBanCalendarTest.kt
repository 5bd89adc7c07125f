/*
 * Tests YuBanCalendarSync between FakeYuBan's calendar and an in-memory phone calendar over
 * several syncNow runs. Each run pushes local events to the server, pulls server events onto the
 * phone, sends local deletions back and records the pull point in PrefsCalendarSyncState. Other
 * tests cover all-day events across time zones and a missing token that stops the sync before any
 * request. The last test checks YuBanCalendarScheduler enqueueing and cancelling the periodic work
 * as the enabled flag changes.
 */
package app.garvimex.yuban

import androidx.room.Room
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.garvimex.yuban.calendar.CalendarEvent
import app.garvimex.yuban.calendar.CalendarTime
import app.garvimex.yuban.calendar.HttpCalendarRemote
import app.garvimex.yuban.calendar.LocalCalendarEvent
import app.garvimex.yuban.calendar.PrefsCalendarSyncState
import app.garvimex.yuban.calendar.SystemCalendar
import app.garvimex.yuban.calendar.YuBanCalendarDatabase
import app.garvimex.yuban.calendar.YuBanCalendarScheduler
import app.garvimex.yuban.calendar.YuBanCalendarSync
import java.time.Instant
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Two-way sync between the YuBan calendar and the phone's calendar, and its periodic schedule. */
@RunWith(RobolectricTestRunner::class)
class YuBanCalendarTest {
    private val fake = FakeYuBan()
    private val db = Room.inMemoryDatabaseBuilder(testContext, YuBanCalendarDatabase::class.java).build()

    @After fun stop() { db.close(); fake.stop() }

    /** The phone calendar, kept in memory (Robolectric has no calendar provider). */
    private class PhoneCalendar : SystemCalendar {
        val events = mutableMapOf<Long, LocalCalendarEvent>()
        /**
         * Ids handed out on insert start at 100, clear of the 7 a test places by hand.
         */
        private var next = 100L
        override fun listEvents() = events.values.toList()
        override fun insert(event: CalendarEvent, calendarId: Long): Long {
            val id = next++
            events[id] = app.garvimex.yuban.calendar.CalendarConvert.toLocal(event, id)
            return id
        }
        override fun update(systemId: Long, event: CalendarEvent): Boolean {
            // Updating an id the map lacks reports false and changes nothing.
            if (systemId !in events) return false
            events[systemId] = app.garvimex.yuban.calendar.CalendarConvert.toLocal(event, systemId)
            return true
        }
        override fun delete(systemId: Long) = events.remove(systemId) != null
        /**
         * Every event lands in calendar 1.
         */
        override fun ensureCalendar() = 1L
    }

    @Test
    fun localEventsArePushedRemoteEventsPulledAndDeletionsSentBack() = runBlocking {
        val phone = PhoneCalendar()
        // A six-minute phone event (360,000 ms) that exists only locally before the first sync.
        phone.events[7] = LocalCalendarEvent(7, "看牙", 1_900_000_000_000, 1_900_000_360_000, false, "Asia/Shanghai", "诊所", "")
        // Its updatedAt is what the sync state should record as lastPullAt after the pull.
        fake.calendar += JSONObject().put("", "srv-1").put("title", "交周报").put("start", "2030-01-02T01:00:00Z")
            .put("end", "2030-01-02T02:00:00Z").put("updatedAt", "2030-01-01T00:00:00Z")
        val state = PrefsCalendarSyncState(testContext)
        val sync = YuBanCalendarSync(db.map(), phone, HttpCalendarRemote(connectedSecure(fake)), state)

        val first = sync.syncNow()
        assertTrue(first.message, first.ok)
        val pushed = fake.calendar.single { it.getString("title") == "看牙" }
        // The pushed copy's id is built from the phone id 7.
        assertTrue(pushed.getString("").startsWith("yb-7-"))
        val pulled = phone.events.values.single { it.title == "交周报" }
        assertEquals(CalendarTime.parse("2030-01-02T01:00:00Z")!!.toEpochMilli(), pulled.startMillis)
        assertEquals("2030-01-01T00:00:00Z", state.lastPullAt)

        // Nothing changed: the next run neither pushes nor duplicates anything.
        val pushes = fake.calls.count { it.contains("/calendar/push") }
        assertTrue(sync.syncNow().ok)
        assertEquals(pushes, fake.calls.count { it.contains("/calendar/push") })
        // Two events: the local one and the one pulled, with no duplicate insert.
        assertEquals(2, phone.events.size)

        // Removing the phone event must mark its server copy deleted on the next run.
        phone.events.remove(7)
        assertTrue(sync.syncNow().ok)
        assertTrue(fake.calendar.single { it.getString("") == pushed.getString("") }.getBoolean("deleted"))
    }

    @Test
    fun anAllDayEventFromAZoneWestOfThePhoneIsPulledOntoItsOwnDate() = runBlocking {
        val deviceZone = TimeZone.getDefault()
        // The device zone is set to Shanghai and restored in finally, so other tests keep their
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        try {
            fake.calendar += JSONObject().put("", "srv-2").put("title", "元旦").put("start", "2030-01-02").put("end", "2030-01-03")
                .put("allDay", true).put("timeZone", "America/New_York").put("updatedAt", "2030-01-01T00:00:00Z")
            val phone = PhoneCalendar()
            val sync = YuBanCalendarSync(db.map(), phone, HttpCalendarRemote(connectedSecure(fake)), PrefsCalendarSyncState(testContext))
            assertTrue(sync.syncNow().ok)
            val pulled = phone.events.values.single { it.title == "元旦" }
            // The expected start is UTC midnight of Jan 2. Shanghai midnight of that date would be
            // 2030-01-01T16:00Z and New York midnight 05:00Z, so the date is kept as given.
            assertEquals(Instant.parse("2030-01-02T00:00:00Z").toEpochMilli(), pulled.startMillis)
            assertEquals(Instant.parse("2030-01-03T00:00:00Z").toEpochMilli(), pulled.endMillis)
        } finally {
            TimeZone.setDefault(deviceZone)
        }
    }

    @Test
    fun withoutATokenTheSyncFailsWithoutRetryAndTouchesNothing() = runBlocking {
        TestKeyStore.install()
        // A base URL without a token.
        val secure = YuBanSecureStore(testContext).apply { saveBaseUrl(fake.url); saveToken(null) }
        val phone = PhoneCalendar()
        val outcome = YuBanCalendarSync(db.map(), phone, HttpCalendarRemote(secure), PrefsCalendarSyncState(testContext)).syncNow()
        assertFalse(outcome.ok)
        assertFalse(outcome.retryable)
        // Not a single request reached the server.
        assertTrue(fake.calls.isEmpty())
    }

    @Test
    fun thePeriodicSyncRunsOnlyWhileEnabled() {
        // Installs the test WorkManager that the scheduler's getInstance call uses.
        WorkManagerTestInitHelper.initializeTestWorkManager(testContext)
        // Re-reads the unique work each time it is called.
        val work = { WorkManager.getInstance(testContext).getWorkInfosForUniqueWork("yuban-calendar-sync").get() }
        PrefsCalendarSyncState(testContext).enabled = true
        YuBanCalendarScheduler.ensure(testContext)
        assertEquals(WorkInfo.State.ENQUEUED, work().single().state)
        PrefsCalendarSyncState(testContext).enabled = false
        YuBanCalendarScheduler.ensure(testContext)
        // The same single work item is now cancelled instead of a second one being added.
        assertEquals(WorkInfo.State.CANCELLED, work().single().state)
    }
}
