/*
 * Tests RoomPrivacyActions on a file-backed "privacy.db". Each test builds segments with
 * `recorded`, which writes an audio file, a Done segment, a new memory event and one transcript
 * line tied to that event. It then runs one delete or forget action and checks the returned
 * ForgetResult, the remaining rows, which files still exist and the pending-cleanup list. `now` is
 * fixed through the actions' clock lambda, so the minute windows are exact.
 */
package app.garvimex.privacy

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscriptLineEntity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomPrivacyActionsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = CaptureDatabase.open(context, "privacy.db")
    private val now = 10_000_000L

    @After
    fun close() = db.close()

    /** A segment with one line that belongs to a new event; returns its audio file. */
    private suspend fun recorded(id: Long, startAt: Long): File {
        // Five bytes, matching the size stored in the segment row.
        val file = File(context.filesDir, "seg-$id.m4a").apply { writeText("audio") }
        // Positional fields: id, start, end (start + 30 s), source, path and size.
        db.capture().segment(SegmentEntity(id, startAt, startAt + 30_000, "mic", file.path, 5, status = "Done"))
        val event = db.memory().insertEvent(
            MemoryEventEntity(startAt = startAt, endAt = startAt + 30_000, scene = "工作", title = "t$id", summary = "",
                pointsJson = "[]", peopleJson = "[]", place = null, emotion = null, intensity = null,
                important = false, createdAt = startAt, model = "m"),
        )
        db.transcribe().insertLines(listOf(TranscriptLineEntity(segmentId = id, startAt = startAt, endAt = startAt + 1_000, text = "话$id", speakerTag = null, eventId = event)))
        return file
    }

    @Test
    fun deleteRecentRemovesTheLastMinutesWithTheirEventsAndFiles() = runBlocking {
        // Twenty minutes and two minutes ago: only the second falls within the last 5 minutes.
        val old = recorded(1, now - 20 * 60_000L)
        val recent = recorded(2, now - 2 * 60_000L)
        var discarded = false
        // The discardRecording flag records whether the action asked to drop the current
        // recording.
        val actions = RoomPrivacyActions(db, discardRecording = { discarded = true }, now = { now })

        assertEquals(ForgetResult(segments = 1, lines = 1, events = 1, items = 0), actions.deleteRecent(5))

        assertTrue(discarded)
        assertNull(db.privacy().segment(2))
        assertFalse(recent.exists())
        assertTrue(old.exists())
        // The old segment's event still covers exactly its one segment.
        assertEquals(1, db.privacy().eventSegments(db.voiceprint().lines(1).single().eventId!!).size)
        assertTrue(db.privacy().pendingCleanup().isEmpty())
    }

    @Test
    fun aRangeWhoseFileCannotGoYetIsDeletedAndItsFileRetriedLater() = runBlocking {
        val stuck = recorded(3, now - 60 * 60_000L)
        // A non-empty folder in place of the audio file can't be deleted.
        stuck.delete(); File(stuck, "held").apply { parentFile!!.mkdirs(); writeText("x") }
        val actions = RoomPrivacyActions(db, now = { now })

        try {
            // The window from 61 to 59 minutes ago covers the segment recorded 60 minutes ago.
            actions.deleteRange(now - 61 * 60_000L, now - 59 * 60_000L)
            // Reached only if no FileCleanupPending is thrown.
            fail("the pending file is reported")
        } catch (_: FileCleanupPending) {
        }
        // The row is gone even though the file stayed.
        assertNull(db.privacy().segment(3))
        assertEquals(listOf(stuck.path), db.privacy().pendingCleanup().map { it.path })

        // Once the folder is empty, the retry can remove it.
        File(stuck, "held").delete()
        assertTrue(actions.retryFileCleanup())
        assertFalse(stuck.exists())
        assertTrue(db.privacy().pendingCleanup().isEmpty())
    }

    @Test
    fun forgettingAnEventKeepsTheOtherEventsLinesButNotTheAudioTheyShare() = runBlocking {
        val file = recorded(5, now - 10 * 60_000L)
        // A copy of the segment's event is inserted under a new id and the title "other".
        val other = db.memory().insertEvent(db.memory().event(db.voiceprint().lines(5).single().eventId!!)!!.copy(id = 0, title = "other"))
        // The second line sits in the same segment but belongs to the other event.
        db.transcribe().insertLines(listOf(TranscriptLineEntity(segmentId = 5, startAt = now, endAt = now + 1, text = "留下", speakerTag = null, eventId = other)))
        val forgotten = db.voiceprint().lines(5).first { it.eventId != other }.eventId!!

        // One line and one event go, and the shared segment row stays.
        assertEquals(ForgetResult(segments = 0, lines = 1, events = 1, items = 0), RoomPrivacyActions(db).forgetEvent(forgotten))

        assertEquals(listOf("留下"), db.voiceprint().lines(5).map { it.text })
        assertEquals(other, db.memory().event(other)?.id)
        // The recording holds the forgotten talk too, so it goes.
        assertFalse(file.exists())
    }

    @Test
    fun forgettingASegmentTakesItsLinesAudioAndTheEventOnlyItHeld() = runBlocking {
        // Two separate segments, each with its own event.
        val forgotten = recorded(6, now - 10 * 60_000L)
        val kept = recorded(7, now - 9 * 60_000L)

        // Forgetting segment 6 removes its segment, its line and the event only it held.
        assertEquals(ForgetResult(segments = 1, lines = 1, events = 1, items = 0), RoomPrivacyActions(db).forgetSegment(6))

        assertNull(db.privacy().segment(6))
        assertFalse(forgotten.exists())
        assertTrue(kept.exists())
        assertEquals(listOf("话7"), db.voiceprint().lines(7).map { it.text })
        assertEquals(1, db.privacy().eventSegments(db.voiceprint().lines(7).single().eventId!!).size)
    }
}
