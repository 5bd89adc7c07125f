/*
 * Exercises the transcription pipeline against an in-memory Room database and a local
 * MockWebServer. Segments are written through the capture DAO, and TranscribeRunner sends them to
 * the server, which is set as the custom endpoint. The transcribe DAO is then read back for
 * statuses and lines. The scheduler, repository and retention tests also hand the class's
 * coroutine scope to the objects they build, and stop cancels it together with the server and
 * database. Inside each test, segments must be stored and replies enqueued before the runner is
 * called.
 */
package app.garvimex.transcribe

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.SegmentEntity
import java.io.File
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.delay
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The transcription queue: pending segments go through the runner to a custom endpoint on this machine. */
@RunWith(RobolectricTestRunner::class)
class TranscribeQueueTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Started at construction so its URL can be saved into settings before any request; it answers
     * from enqueued responses in order, or from a dispatcher once one is set.
     */
    private val server = MockWebServer().apply { start() }
    /**
     * JUnit builds a new instance per test, so each test gets an empty in-memory database and can
     * reuse segment ids 1 and 2.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, CaptureDatabase::class.java).build()
    /**
     * Segments store a file path and byte length, so the bundled clip is copied into filesDir;
     * tests copy it again under other names so deleting one file leaves the rest.
     */
    private val clip = File(context.filesDir, "seg.ogg").apply { writeBytes(context.assets.open("asr-test.ogg").readBytes()) }

    /**
     * SupervisorJob keeps one failed child from cancelling the others launched by the scheduler,
     * repository and audio store that receive this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After
    fun stop() {
        // Background work is cancelled first, before the server and database it may still be using
        // are shut down.
        scope.cancel()
        server.shutdown()
        db.close()
    }

    /** The runner as GarvimexApp wires it, with the state line kept for the queue card. */
    private fun runner(settings: AndroidTranscribeSettings, states: MutableList<String?>) = TranscribeRunner(
        db.transcribe(),
        ConfiguredAsrProvider(context, settings) { listOf("张三") },
        settings::config,
        { _, state -> states += state },
        ready = { settings.ready.value },
        defaultSource = { settings.source.value },
    )

    @Test
    fun pendingSegmentIsTranscribedAndAFailureWaitsForRetry() = runBlocking {
        // A base URL ending in /v1 is why the request path asserted below is
        // /v1/audio/transcriptions.
        val settings = AndroidTranscribeSettings(context).apply {
            setSource(TranscribeSource.Custom)
            saveCustomAll(server.url("/v1").toString(), "whisper-1", "sk-test")
        }
        // One minute back, so the segment lies wholly before now; it ends 3007 ms after it starts,
        // the same duration later passed to AsrAudio.
        val start = System.currentTimeMillis() - 60_000
        db.capture().segment(SegmentEntity(1, start, start + 3007, "mic", clip.path, clip.length()))
        server.enqueue(MockResponse().setBody("""{"text":"你好，张三。"}"""))
        val states = mutableListOf<String?>()
        // Only one reply is enqueued, and this run consumes it for segment 1.
        assertFalse(runner(settings, states).run())
        val done = db.transcribe().findSegment(1)!!
        assertEquals("Done", done.status)
        assertEquals(listOf("你好，张三。"), db.transcribe().linesForRedo(1).map { it.text })
        assertEquals("/v1/audio/transcriptions", server.takeRequest().path)
        // On success the only state reported is null; a failure appends a message instead, as
        // checked below.
        assertEquals(listOf<String?>(null), states)

        // A server error fails the segment; it is no longer pending and retryFailed queues it again.
        val second = clip.copyTo(File(context.filesDir, "seg2.ogg"), overwrite = true)
        // Starts 5000 ms after the first segment, so the two do not overlap, with the same 3007 ms
        // length.
        db.capture().segment(SegmentEntity(2, start + 5000, start + 8007, "mic", second.path, second.length()))
        server.enqueue(MockResponse().setResponseCode(500))
        runner(settings, states).run()
        assertEquals("Failed", db.transcribe().findSegment(2)!!.status)
        // states is shared with the first runner, so last() is the message from this second run.
        assertEquals("服务暂时不可用，等待重试", states.last())
        db.transcribe().retryFailed()
        assertEquals("Pending", db.transcribe().findSegment(2)!!.status)
        // After retryFailed, segment 2 is pending again and is among the candidates chosen at the
        // current time.
        assertTrue(db.transcribe().candidates(System.currentTimeMillis()).any { it.id == 2L })
    }

    /** The queue card: the interval reschedules, "now" queues a run, a skipped segment is transcribed anyway, a failed one deleted. */
    @Test
    fun intervalNowTranscribeAnywayAndDeleteFailedGoThroughTheScheduler() = runBlocking {
        // WorkManager.getInstance throws unless a WorkManager was initialized first; the test
        // helper sets up one that runs in the test process.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val work = WorkManager.getInstance(context)
        val settings = AndroidTranscribeSettings(context)
        val scheduler = TranscribeScheduler(context, settings)
        // Every settings change calls the scheduler, so setIntervalMinutes below re-enqueues the
        // periodic work.
        settings.onChanged = { scheduler.settingsChanged(scope) }
        val repo = RoomTranscriptRepository(context, db.transcribe(), settings, scheduler, scope)

        settings.setIntervalMinutes(45)
        val periodic = work.getWorkInfosForUniqueWork(TranscribeScheduler.PERIODIC).get().single()
        // 45 minutes × 60,000 ms gives a repeat interval of 2,700,000 ms; single() also checks
        // that exactly one periodic work exists.
        assertEquals(45 * 60_000L, periodic.periodicityInfo!!.repeatIntervalMillis)
        repo.runNow()
        // runNow enqueues the IMMEDIATE unique work; the flow is awaited, for up to 20 s, until it
        // lists that work.
        withTimeout(20_000) { work.getWorkInfosForUniqueWorkFlow(TranscribeScheduler.IMMEDIATE).first { it.isNotEmpty() } }

        val start = System.currentTimeMillis() - 60_000
        val failed = clip.copyTo(File(context.filesDir, "failed.ogg"), overwrite = true)
        db.capture().segment(SegmentEntity(1, start, start + 3007, "mic", clip.path, clip.length(), status = "SkippedPlayback"))
        db.capture().segment(SegmentEntity(2, start + 5000, start + 8007, "mic", failed.path, failed.length(), status = "Failed"))
        repo.transcribeAnyway(1)
        repo.deleteFailed(2)
        // The updates arrive asynchronously, so the queue flow is awaited until it counts one
        // pending and no failed segment.
        withTimeout(20_000) { repo.queue.first { it.pending == 1 && it.failed == 0 } }
        assertEquals("Pending", db.transcribe().findSegment(1)!!.status)
        assertEquals(null, db.transcribe().findSegment(2))
        // Deleting the failed segment also removes its audio file.
        assertFalse(failed.exists())
    }

    /** Testing a key transcribes the bundled clip with that key, and the key never shows in the reply. */
    @Test
    fun aKeyIsTestedOnTheBundledClipAndHiddenInWhatItShows() = runBlocking {
        // Echoes the bearer token from the Authorization header in the recognised text, so any key
        // that was sent would show up in the reply.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody("""{"text":"收到 ${request.getHeader("Authorization")!!.removePrefix("Bearer ")}"}""")
        }
        val settings = AndroidTranscribeSettings(context).apply {
            setSource(TranscribeSource.Custom)
            saveCustomAll(server.url("/v1").toString(), "whisper-1", "sk-stored")
        }
        // The key under test differs from the stored one; the expected reply shows the echoed key
        // replaced by a placeholder.
        val reply = runner(settings, mutableListOf()).test(AsrAudio(clip, "ogg", 3007), "sk-new-key")
        assertEquals("可用，识别出：收到 [已隐藏]", reply.getOrThrow())
    }

    /** A shorter retention deletes finished audio older than it; clearing takes the rest, never audio still pending. */
    @Test
    fun retentionAndClearingDeleteOnlyFinishedAudio() = runBlocking {
        // The hold callback does nothing, so playback capture plays no part in deciding what gets
        // deleted.
        val audio = LocalOriginalAudio(
            db.transcribe(), context.getSharedPreferences("transcribe", Context.MODE_PRIVATE), scope,
            playback = PlaybackCaptureHold(scope, hold = {}),
        )
        val now = System.currentTimeMillis()
        // Stores a copy of the clip as a segment that started age ms ago; Done segments get
        // completedAt and voiceprintProcessedAt at that start time, other statuses leave both
        // null.
        suspend fun stored(id: Long, age: Long, status: String): File {
            val file = clip.copyTo(File(context.filesDir, "audio-$id.ogg"), overwrite = true)
            val done = (now - age).takeIf { status == "Done" }
            db.capture().segment(SegmentEntity(id, now - age, now - age + 3007, "mic", file.path, file.length(), status = status, completedAt = done, voiceprintProcessedAt = done))
            return file
        }
        // The three ages are 5 days (432,000,000 ms), 2 hours and 1 minute.
        val old = stored(1, 5 * 86_400_000L, "Done")
        val recent = stored(2, 2 * 3_600_000L, "Done")
        val pending = stored(3, 60_000L, "Pending")
        audio.setRetentionDays(1)
        // With one day of retention only the 5-day-old Done file is too old; deletion runs in the
        // background, so the test polls every 50 ms for up to 20 s.
        withTimeout(20_000) { while (old.exists()) delay(50) }
        assertTrue(recent.exists())

        // clear returns an AudioTrim holding the recent file's length and three ones, and it
        // leaves the pending file on disk.
        assertEquals(AudioTrim(recent.length(), 1, 1, 1), audio.clear(includeStarred = false))
        assertFalse(recent.exists())
        assertTrue(pending.exists())
    }
}
