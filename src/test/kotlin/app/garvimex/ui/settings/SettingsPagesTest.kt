/*
 * Drives three settings components over real repositories backed by an on-disk CaptureDatabase and
 * a shared IO scope. The hotword test checks splitting and deduplication, the 20-character limit,
 * and removal that is persisted. The environment-sound test checks that switching on asks for the
 * model download and stores the skip choice. The custom-model test checks address validation and
 * picking a model fetched from a local server. close cancels the scope and waits for its
 * coroutines before closing the database, so no running coroutine is left using it once it is
 * closed.
 */
package app.garvimex.ui.settings

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import app.garvimex.data.CaptureDatabase
import app.garvimex.digest.AndroidDigestSettings
import app.garvimex.digest.LlmClient
import app.garvimex.envsound.EnvModelState
import app.garvimex.envsound.LocalEnvSoundRepository
import app.garvimex.envsound.SkipMode
import app.garvimex.transcribe.AndroidHotwordSettings
import app.garvimex.ui.composeHost
import app.garvimex.ui.envsound.EnvSoundPage
import app.garvimex.ui.today.ModelCard
import app.garvimex.yuban.TestKeyStore
import app.garvimex.ui.transcript.HotwordCard
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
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

/** The Hotwords, EnvSound and Model (custom service) settings pages over the repositories the app gives them. */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    @get:Rule(order = 0) val host = composeHost()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Each test class instance opens pages.db on the test context, and close shuts it after each
     * test.
     */
    private val db = CaptureDatabase.open(context, "pages.db")
    /**
     * SupervisorJob keeps a failing child from cancelling the others. Dispatchers.IO runs the
     * repositories' background work off the test thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After
    fun close() {
        // Cancelling and joining first means every coroutine has ended before db.close runs.
        runBlocking { scope.coroutineContext.job.cancelAndJoin() }
        db.close()
    }

    @Test fun hotwordsAreAddedOnceAnOverLongOneIsRefusedAndRemovingOneIsKept() {
        val settings = AndroidHotwordSettings(context, db.voiceprint(), scope)
        compose.setContent { HotwordCard(settings) }
        // Three entries are separated by a full-width comma and a space. The repeated 张三 is added
        // only once, which leaves 张三 and 李四.
        compose.onNode(hasSetTextAction()).performTextInput("张三，李四 张三")
        compose.onNodeWithText("添加").performClick()
        compose.onNodeWithText("李四").assertExists()
        // 21 characters is one more than the 20-character limit, so the page shows its error
        // instead of adding the word.
        compose.onNode(hasSetTextAction()).performTextReplacement("一".repeat(21))
        compose.onNodeWithText("添加").performClick()
        compose.onNodeWithText("每个词最多 20 个字").assertExists()
        // With the list in the order 张三, 李四, the second remove button removes 李四.
        compose.onAllNodesWithText("×")[1].performClick()
        compose.waitForIdle()
        // A fresh AndroidHotwordSettings reads the stored words, which proves the removal was
        // persisted and not only shown.
        assertEquals(listOf("张三"), AndroidHotwordSettings(context, db.voiceprint(), scope).words.value)
    }

    @Test fun envSoundTurnsOnAsksForTheModelAndKeepsTheSkipChoice() {
        // The download callback may run off the test thread, so the count is kept in an
        // AtomicInteger.
        val downloads = AtomicInteger()
        val prefs = context.getSharedPreferences("env-sound", Context.MODE_PRIVATE)
        // The model's download and analysis are handed in; the page only asks for the download.
        val repo = LocalEnvSoundRepository(
            db, prefs, scope, MutableStateFlow(EnvModelState.NotDownloaded), { downloads.incrementAndGet() }, { error("not analysed here") }, {},
        )
        compose.setContent { EnvSoundPage(repo, 0.dp) }
        compose.onNodeWithText("打开后下载约 27 MB 的识别模型").assertExists()
        // The first clickable node on the page is taken to be the on switch.
        compose.onAllNodes(hasClickAction())[0].performClick()
        compose.onNodeWithText("准备下载模型（约 27 MB）").assertExists()
        // The download request may come from a coroutine, so the test polls for up to 20 seconds.
        compose.waitUntil(20_000) { downloads.get() > 0 }
        compose.onNodeWithText(SkipMode.On.title).performScrollTo().performClick()
        compose.waitForIdle()
        // The enabled flag and the skip mode's name are read straight from the env-sound
        // preferences the repository was given.
        assertEquals(true, prefs.getBoolean("enabled", false))
        assertEquals(SkipMode.On.name, prefs.getString("skip", null))
    }

    /** The custom service form checks the address and lists the models the service names. Saving stops at the provider's blank name. */
    @Test fun customModelFormChecksTheAddressAndPicksAFetchedModel() {
        // This server lists two models at /v1/models, and answers every other path with 404.
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    if (request.path == "/v1/models") MockResponse().setBody("""{"data":[{"id":"qwen-max"},{"id":"qwen-plus"}]}""")
                    else MockResponse().setResponseCode(404)
            }
            start()
        }
        // The finally block shuts the server down even when an assertion fails.
        try {
            TestKeyStore.install()
            // The custom preset shows the form with an address field, a model list and a model
            // field.
            val settings = AndroidDigestSettings(context, LlmClient()).apply { setPreset("custom") }
            // The card is wrapped in a scrolling Column, so performScrollTo has a scrollable
            // parent to use.
            compose.setContent { Column(Modifier.verticalScroll(rememberScrollState())) { ModelCard(settings) } }
            val address = compose.onAllNodes(hasSetTextAction())[0]
            address.performTextInput("ftp://example.com")
            // An ftp address gets the validation message right away, before any request is made.
            compose.onNodeWithText("请填写 http:// 或 https:// 开头的地址。").assertExists()
            // Replacing the text with an http address on the local server switches the hint to the
            // local-connection text.
            address.performTextReplacement(server.url("/v1").toString())
            compose.onNodeWithText("局域网连接 · 可填根地址或带 /v1 的地址。").assertExists()
            compose.onNodeWithText("拉取模型").performScrollTo().performClick()
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("qwen-plus")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("qwen-plus").performClick()
            // Index 2 is the model field. Picking qwen-plus from the list fills it in.
            compose.onAllNodes(hasSetTextAction())[2].assert(hasText("qwen-plus"))
        } finally {
            server.shutdown()
        }
    }
}
