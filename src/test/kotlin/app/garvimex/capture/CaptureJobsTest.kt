package app.garvimex.capture

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.garvimex.data.CaptureDatabase
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowMediaCodec
import android.view.accessibility.AccessibilityEvent

/** Capture jobs over a temp-file database, with the parts wired as GarvimexApp wires them. */
@RunWith(RobolectricTestRunner::class)
class CaptureJobsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = CaptureDatabase.open(context, "capture-jobs.db")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // What the repository launched ends before its database closes.
    @After fun close() { runBlocking { scope.coroutineContext.job.cancelAndJoin() }; db.close() }

    @Test
    fun keptSegmentsAreEncodedAndStoredPendingOrSkippedForPlaybackAndADiscardedOneLeavesNothing() = runBlocking {
        // The shadowed codec passes the PCM through; the muxer writes what it gets.
        ShadowMediaCodec.addEncoder("audio/opus", ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
        val files = SegmentFiles(context, db.capture(), scope)
        // As at the app's start, the spool's recovery ends before a recording begins; it would take the new one for a leftover.
        files.awaitReady()
        val saved = CompletableDeferred<Unit>()
        var wakes = 0
        files.onSaved = { wakes++; saved.complete(Unit) }
        val epoch = System.currentTimeMillis() - 60_000

        val dropped = files.sink(epoch, "mic", 16_000)
        dropped.begin(0)
        dropped.write(ShortArray(8_000))
        dropped.end(8_000, keep = false)

        // Media played over more than half of this one: stored, but skipped and not handed to transcription.
        val played = files.sink(epoch, "mic", 16_000)
        played.begin(80_000)
        played.write(ShortArray(32_000) { (it % 200 - 100).toShort() })
        played.playback(20_000)
        played.confirmed()
        played.end(112_000, keep = true)

        val kept = files.sink(epoch, "bt", 16_000)
        kept.begin(16_000)
        kept.write(ShortArray(32_000) { (it % 200 - 100).toShort() })
        kept.confirmed()
        kept.end(48_000, keep = true)
        withTimeout(20_000) { saved.await() }

        val rows = db.capture().segments(epoch, epoch + 60_000).first()
        assertEquals("SkippedPlayback", rows.single { it.sourceId == "mic" }.status)
        assertEquals(1_250L, rows.single { it.sourceId == "mic" }.playbackMillis)
        assertEquals(1, wakes)
        val row = rows.single { it.sourceId == "bt" }
        assertEquals(epoch + 1_000, row.startAt)
        assertEquals(epoch + 3_000, row.endAt)
        assertEquals("bt", row.sourceId)
        assertEquals("Pending", row.status)
        assertTrue(File(row.path).length() > 0)
        assertEquals(emptyList<String>(), File(context.filesDir, "segment-spool").list()!!.toList())
    }

    @Test
    fun aRecentDeletionLeavesTheRecordingInProgress() = runBlocking {
        ShadowMediaCodec.addEncoder("audio/opus", ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
        val files = SegmentFiles(context, db.capture(), scope)
        // As at the app's start, the spool's recovery ends before a recording begins; it would take the new one for a leftover.
        files.awaitReady()
        val saved = CompletableDeferred<Unit>()
        files.onSaved = { saved.complete(Unit) }
        val epoch = System.currentTimeMillis() - 60_000

        val live = files.sink(epoch, "bt", 16_000)
        live.begin(0)
        live.write(ShortArray(16_000) { (it % 200 - 100).toShort() })
        files.withRecentDeletion(epoch - 1_000, epoch + 60_000) {}
        live.write(ShortArray(16_000) { (it % 200 - 100).toShort() })
        live.confirmed()
        live.end(32_000, keep = true)
        withTimeout(20_000) { saved.await() }
        assertEquals("bt", db.capture().segments(epoch, epoch + 60_000).first().single().sourceId)
    }

    /** Voice input sent in an app is recorded as a line of its own; an excluded app and the switch off record nothing. */
    @Test
    fun sentVoiceInputIsRecordedExceptInExcludedAppsOrWhenOff() = runBlocking {
        val capture = AndroidVoiceInputCapture(context, db, scope)
        capture.update(VoiceInputSettings(enabled = true, excludedPackages = setOf("com.bank")))
        val service = Robolectric.buildService(VoiceInputService::class.java).create().get()
        fun type(pkg: String, vararg texts: String) = texts.forEach { text ->
            service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED).apply {
                packageName = pkg
                this.text.add(text)
            })
        }
        type("com.chat", "明", "明天下午三点开会", "")
        type("com.bank", "转账给张三五百元", "")
        withTimeout(20_000) { capture.seenApps.first { it.isNotEmpty() } }
        assertEquals(listOf("com.chat"), capture.seenApps.value.map { it.packageName })
        assertEquals(listOf("明天下午三点开会"), db.voiceInput().observed().first().map { it.text })

        capture.update(capture.settings.value.copy(enabled = false))
        type("com.chat", "今晚一起吃饭吧", "")
        capture.update(capture.settings.value.copy(enabled = true))
        type("com.notes", "好的没问题", "")
        withTimeout(20_000) { capture.todayCount.first { it == 2 } }
        assertEquals(listOf("com.notes", "com.chat"), capture.seenApps.first { it.size == 2 }.map { it.packageName })
    }
}
