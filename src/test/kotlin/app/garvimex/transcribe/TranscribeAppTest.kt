/*
 * Starts the full app, GarvimexApp with MainActivity, on a tall screen and checks transcription
 * end to end. A pending segment is transcribed by running TranscribeWork directly against a mock
 * server, and the 原话 page then shows its text. A segment that environment sound marked as skipped
 * is set aside without any request. Two more tests check that a card for a segment skipped during
 * playback can queue it again, and that the queue card follows PipelineProgress.
 */
package app.garvimex.transcribe

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import app.garvimex.AppGraph
import app.garvimex.GarvimexApp
import app.garvimex.MainActivity
import app.garvimex.PipelineProgress
import app.garvimex.data.SegmentEntity
import app.garvimex.envsound.EnvSoundRow
import app.garvimex.yuban.idleUntil
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Transcription as GarvimexApp joins it, with its 原话 page; the custom endpoint is a server on this machine. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarvimexApp::class, qualifiers = "w400dp-h1600dp")
class TranscribeAppTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<GarvimexApp>()
    private val server = MockWebServer().apply { start() }

    @After
    fun stop() = server.shutdown()

    /** A recorded segment of today, with the bundled clip as its audio. */
    private fun segment(id: Long, status: String = "Pending") = runBlocking {
        val file = File(app.filesDir, "segment-$id.ogg").apply { writeBytes(app.assets.open("asr-test.ogg").readBytes()) }
        val start = System.currentTimeMillis() - 60_000 + id * 5_000
        SegmentEntity(id, start, start + 3007, "mic", file.path, file.length(), status = status).also { app.database.capture().segment(it) }
    }

    /**
     * The segment must exist; the !! fails the test otherwise.
     */
    private fun status(id: Long) = runBlocking { app.database.transcribe().findSegment(id)!!.status }

    /**
     * Matching only the 原话 inside the tab bar avoids other nodes with the same text.
     */
    private fun openTranscripts() = compose.onNode(hasText("原话") and hasAnyAncestor(hasTestTag("yuban-tab-bar"))).performClick()

    @Test
    fun aPendingSegmentIsTranscribedAndOneThatEnvironmentSoundSkipsIsSetAside() = runBlocking {
        (AppGraph.transcribeSettings as AndroidTranscribeSettings).apply {
            setSource(TranscribeSource.Custom)
            saveCustomAll(server.url("/v1").toString(), "whisper-1", "sk-test")
        }
        // The test host's network: Wi-Fi that reaches the internet.
        val net = app.getSystemService(ConnectivityManager::class.java)
        // Capabilities for a network that reaches the internet and is not metered, set on the
        // active network below.
        val wifi = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        }
        shadowOf(net).setNetworkCapabilities(net.activeNetwork, wifi)
        // Every request gets the same transcription body.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("""{"text":"你好，张三。"}""")
        }
        segment(1)
        // Environment sound has already judged the second one as only background sound.
        val noise = segment(2)
        // The environment sound row for segment 2 has skipped = true.
        app.database.envSound().insert(EnvSoundRow(2, noise.startAt, noise.endAt, noise.path, "Skipped", null, "", "", "{}", skipped = true, markMedia = false))

        // Runs the worker once in transcribe mode, in-line, rather than through WorkManager.
        TestListenableWorkerBuilder<TranscribeWork>(app).setInputData(workDataOf(TranscribeWork.MODE to TranscribeWork.MODE_TRANSCRIBE)).build().doWork()
        assertEquals("Done" to "SkippedEnv", status(1) to status(2))
        assertEquals(listOf("你好，张三。"), app.database.transcribe().linesForRedo(1).map { it.text })
        // Only one request reached the server, so segment 2 was never uploaded.
        assertEquals(1, server.requestCount)
        assertEquals("/v1/audio/transcriptions", server.takeRequest().path)
        openTranscripts()
        compose.onNodeWithText("你好，张三。").assertExists()
        // Ends the runBlocking block with Unit, so the test method returns Unit rather than the
        // last interaction.
        Unit
    }

    @Test
    fun aSegmentSkippedWhileMediaPlayedIsTranscribedAnywayFromItsCard() {
        // A segment stored as SkippedPlayback, whose card shows the skipped message.
        segment(3, "SkippedPlayback")
        openTranscripts()
        compose.onNodeWithText("当时在放媒体，没有转写").assertExists()
        compose.onNodeWithText("仍然转写").performClick()
        // Tapping 仍然转写 resets the status to Pending; idleUntil waits up to 20 s for that.
        idleUntil(20_000) { status(3) == "Pending" }
    }

    @Test
    fun theQueueCardShowsThePipelineStage() {
        openTranscripts()
        // As the pipeline reports it while voiceprints are recognized.
        PipelineProgress.stage(PipelineProgress.Stage.Voiceprint)
        PipelineProgress.progress(2, 5)
        compose.onNodeWithText("识别说话人 2/5").assertExists()
        // finish clears the stage, and the text leaves the card.
        PipelineProgress.finish()
        compose.onNodeWithText("识别说话人 2/5").assertDoesNotExist()
    }
}
