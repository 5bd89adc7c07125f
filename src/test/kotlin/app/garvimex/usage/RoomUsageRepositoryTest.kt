/*
 * Checks RoomUsageRepository over a CaptureDatabase file and a SharedPreferences file. LLM token
 * usage is summed per day and purpose inside a date window, and ASR audio is summed per day.
 * Prices start with defaults and keep what was saved when a new repository reads the same
 * preferences.
 */
package app.garvimex.usage

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.LlmUsageV2Entity
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomUsageRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A named database file, closed after each test.
     */
    private val db = CaptureDatabase.open(context, "usage.db")
    private val prefs = context.getSharedPreferences("usage", Context.MODE_PRIVATE)
    private val today = LocalDate.of(2025, 3, 10)

    @After
    fun close() = db.close()

    @Test
    fun recordedLlmAndAsrUsageIsReadPerDayAndPurposeWithinTheWindow() = runBlocking {
        db.memory().addUsage(today.toString(), 100, 20, UsagePurpose.Digest)
        // Two Digest rows on the same day are summed into 150 and 30, with a call count of 2.
        db.memory().addUsage(today.toString(), 50, 10, UsagePurpose.Digest)
        db.memory().addUsage(today.minusDays(3).toString(), 7, 3, UsagePurpose.Things)
        // Thirty days back falls before the window that starts at today minus 29, so this row is
        // left out.
        db.memory().addUsage(today.minusDays(30).toString(), 1000, 1000, UsagePurpose.Ask)
        // A purpose name this version doesn't know (an older or newer app wrote it) reads as Other.
        db.memory().insertUsage(LlmUsageV2Entity(today.toString(), "Legacy", 4, 4, 1))
        db.transcribe().reserveAudio(today.toString(), 90_000, null)
        // 90,000 plus 30,000 gives one row of 120,000 for the day.
        db.transcribe().reserveAudio(today.toString(), 30_000, null)
        val repository = RoomUsageRepository(db.memory(), db.transcribe(), prefs)

        // Rows come back ordered by day and, within today, Digest before Other, as the expected
        // list requires.
        val llm = repository.llm(today.minusDays(29), today).first()
        assertEquals(
            listOf(
                LlmUsageRow(today.minusDays(3), UsagePurpose.Things, 7, 3, 1),
                LlmUsageRow(today, UsagePurpose.Digest, 150, 30, 2),
                LlmUsageRow(today, UsagePurpose.Other, 4, 4, 1),
            ),
            llm,
        )
        // ASR usage is read from the same window as one row per day.
        assertEquals(listOf(AsrUsageRow(today, 120_000)), repository.asr(today.minusDays(29), today).first())
    }

    @Test
    fun pricesStartPrefilledAndASavedBlankStaysBlank() {
        val first = RoomUsageRepository(db.memory(), db.transcribe(), prefs)
        // A repository over empty preferences exposes these default prices.
        assertEquals(UsagePrice(2.0, 8.0, 4.5), first.price.value)
        // The null part must come back null on reopen, not be refilled with its default.
        first.setPrice(UsagePrice(1.0, null, 0.8))
        val reopened = RoomUsageRepository(db.memory(), db.transcribe(), prefs)
        assertEquals(UsagePrice(1.0, null, 0.8), reopened.price.value)
    }
}
