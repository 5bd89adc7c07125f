package app.garvimex.digest

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.garvimex.AppGraph
import app.garvimex.GarvimexApp
import app.garvimex.transcribe.TranscribeScheduler
import java.time.Instant
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** When digests run, as the app wires it: every N minutes, or at daily time points through an exact alarm. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarvimexApp::class)
class DigestTimingTest {
    private val app = ApplicationProvider.getApplicationContext<GarvimexApp>()
    private val work = WorkManager.getInstance(app)
    private val zone = ZoneId.systemDefault()

    private fun unique(name: String) = work.getWorkInfosForUniqueWork(name).get().filter { !it.state.isFinished }

    @Test
    fun anIntervalOrTimePointsWhoseAlarmQueuesATimedDigest() {
        // Every hour.
        (AppGraph.digestSettings as AndroidDigestSettings).setIntervalMinutes(60)
        assertEquals(60 * 60_000L, unique(TranscribeScheduler.DIGEST_PERIODIC).single().periodicityInfo!!.repeatIntervalMillis)

        // At this minute and two minutes on: the periodic digest goes, an alarm is armed for the next point.
        val timing = AppGraph.digestTiming
        timing.setMode(DigestMode.TimePoints)
        val local = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(zone).withSecond(0).withNano(0)
        val passed = local.hour * 60 + local.minute
        timing.addTimePoint(passed)
        timing.addTimePoint((passed + 2) % 1440)
        assertEquals(emptyList<WorkInfo>(), unique(TranscribeScheduler.DIGEST_PERIODIC))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val next = local.plusMinutes(2).toInstant().toEpochMilli()
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(next to next, timing.nextDigestAt.value to alarm.triggerAtTime)

        // The alarm of the point just passed goes off: a timed digest is queued for it, the next point stays armed.
        val target = local.toInstant().toEpochMilli()
        app.sendBroadcast(Intent(shadowOf(alarm.operation).savedIntent).putExtra(DigestAlarm.TARGET, target).putExtra(DigestAlarm.EXPIRES, next))
        shadowOf(Looper.getMainLooper()).idle()
        val deadline = System.nanoTime() + 20_000_000_000L
        while (work.getWorkInfosForUniqueWork("${TranscribeScheduler.TIMED_TAG}-$target").get().isEmpty() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(work.getWorkInfosForUniqueWork("${TranscribeScheduler.TIMED_TAG}-$target").get().isNotEmpty())
        assertEquals(next, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    }
}
