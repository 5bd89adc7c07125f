package app.garvimex.ask

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.garvimex.AppGraph
import app.garvimex.GarvimexApp
import app.garvimex.MainActivity
import app.garvimex.data.MemoryEventEntity
import app.garvimex.digest.AndroidDigestSettings
import app.garvimex.yuban.TestKeyStore
import java.io.File
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** 问问 as MainActivity shows it under GarvimexApp, with the model served on this machine. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarvimexApp::class)
class AskInAppTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<GarvimexApp>()
    // The model answers every request with HTTP 500.
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(500)
        }
        start()
    }

    @After fun stop() { app.scope.cancel(); server.shutdown() }

    private fun crashes() = File(app.filesDir, "crash").listFiles().orEmpty().map { it.readText() }.filter { "LlmException" in it }

    /** The suggestion request carries today's event with its summary; the provider fails it: nothing reaches the crash handler and 问问 keeps its example questions. */
    @Test fun aFailedSuggestionRefreshKeepsTheExampleQuestions() {
        val now = System.currentTimeMillis()
        runBlocking {
            app.database.memory().insertEvent(MemoryEventEntity(
                startAt = now - 60_000, endAt = now, scene = "工作", title = "周会", summary = "评审会决定预算压到八万", pointsJson = "[]",
                peopleJson = "[]", place = null, emotion = null, intensity = null, important = false, createdAt = now, model = "m-0",
            ))
        }
        TestKeyStore.install()
        val settings = AppGraph.digestSettings as AndroidDigestSettings
        runBlocking { settings.providers.activate(settings.providers.save(null, null, "本机", server.url("/v1").toString(), "m-1", "sk-llm", "", "")) }
        compose.onNode(hasText("问问") and hasAnyAncestor(hasTestTag("yuban-tab-bar"))).performClick()
        compose.waitUntil(20_000) { server.requestCount > 0 }
        // An escaped failure is recorded within moments of the reply.
        val end = System.currentTimeMillis() + 3_000
        while (System.currentTimeMillis() < end && crashes().isEmpty()) Thread.sleep(50)
        assertEquals(emptyList<String>(), crashes())
        compose.onNodeWithText(AskSuggestions.EXAMPLES[0]).assertExists()
        // The request gave the event's summary after its title.
        assertTrue("周会：评审会决定预算压到八万" in server.takeRequest().body.readUtf8())
    }
}
