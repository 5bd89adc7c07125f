/*
 * Checks RoomRhythmStats.baseline against speech lines and memory events seeded relative to a
 * fixed day. speech writes a segment plus one transcript line of the given length, and event
 * inserts a memory event; both are placed a number of days back at a given hour. The baseline
 * averages the days before that day which have speech, leaves out speech under a media event, and
 * is null when there are too few days.
 */
package app.garvimex.digest

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscriptLineEntity
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The day rhythm baseline: daily averages over the days before, speech under media left out. */
@RunWith(RobolectricTestRunner::class)
class RhythmStatsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = CaptureDatabase.open(context, "rhythm.db")
    private val day = LocalDate.of(2030, 5, 10)

    @After
    fun close() = db.close()

    /**
     * Converts a number of days back and an hour into epoch milliseconds in the system zone.
     */
    private fun at(back: Long, hour: Int) = day.minusDays(back).atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** [minutes] of speech at 9:00 on the day [back] days before. */
    private suspend fun speech(back: Long, minutes: Int, hour: Int = 9) {
        val start = at(back, hour)
        // Produces a distinct segment id per day and hour; for example, 2 days back at 20:00 gives
        // 220.
        val segment = back * 100 + hour
        db.capture().segment(SegmentEntity(segment, start, start + minutes * 60_000L, "mic", "s$segment.m4a", 5, status = "Done"))
        db.transcribe().insertLines(listOf(TranscriptLineEntity(segmentId = segment, startAt = start, endAt = start + minutes * 60_000L, text = "说话", speakerTag = null)))
    }

    private suspend fun event(back: Long, hour: Int, scene: String, people: String = "[]", hours: Int = 1) {
        db.memory().insertEvent(MemoryEventEntity(startAt = at(back, hour), endAt = at(back, hour + hours), scene = scene, title = scene, summary = "",
            pointsJson = "[]", peopleJson = people, place = null, emotion = null, intensity = null, important = false, createdAt = 0, model = "m"))
    }

    @Test
    fun theBaselineAveragesTheDaysWithSpeech() = runBlocking {
        speech(1, 10)
        event(1, 9, "会议", """["小王","我"]""")
        event(1, 14, "工作")
        speech(2, 20)
        event(2, 9, "会议", """["小李","小王"]""")
        // Half an hour of a video playing out loud is not the user speaking.
        speech(2, 30, hour = 20)
        event(2, 20, "媒体")
        speech(4, 30)
        event(4, 9, "会议")
        // Speech on the day itself is left out, since the baseline covers only the days before it.
        speech(0, 90)
        val stats = RoomRhythmStats(db)

        // Days 1, 2 and 4 have speech, which makes 3 days. Speech is (10 + 20 + 30) / 3 = 20, with
        // the 30 media minutes left out. Events are the 4 non-media events over 3 days, giving 1.
        // Meetings are 3 / 3 = 1.
        assertEquals(RhythmBaseline(days = 3, speechMinutes = 20, events = 1, people = 1, meetings = 1), stats.baseline(day).first())
        // Fewer than three days with speech give no baseline.
        assertNull(stats.baseline(day.minusDays(2)).first())
    }
}
