/*
 * Covers RoomManualTodos, wired with the settings' credentials, a chatJson wrapped in failover,
 * and usage recording into the memory store. The mock model splits the user message's sourceText
 * on "；" into one card per part, or answers 503 while down is set. The test drafts typed text into
 * two normalized cards, saves them, waits for them to appear as accepted typed items, and checks
 * the 35 tokens recorded. It then turns the server off and checks that a draft falls back to the
 * typed text unchanged.
 */
package app.garvimex.digest

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.garvimex.data.CaptureDatabase
import app.garvimex.usage.UsagePurpose
import app.garvimex.yuban.TestKeyStore
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A typed to-do: the model splits it into cards, the cards are saved; a failing model keeps the typed text. */
@RunWith(RobolectricTestRunner::class)
class ManualTodosTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = CaptureDatabase.open(context, "manual-todos.db")
    /**
     * Set by the test to make every following request fail with 503.
     */
    private var down = false
    private val server = MockWebServer().apply {
        // One card per "；"-separated part of the typed text.
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (down) return MockResponse().setResponseCode(503)
                val user = JSONObject(request.body.readUtf8()).getJSONArray("messages").getJSONObject(1).getString("content")
                // The user message is itself JSON, and its sourceText field holds the typed text.
                val cards = JSONArray(JSONObject(user).getString("sourceText").split("；").map {
                    // kind and dueText come back null, yet the drafts still get "我要做", so the kind
                    // is filled in after the reply.
                    JSONObject().put("category", "待办").put("kind", JSONObject.NULL).put("content", it).put("dueText", JSONObject.NULL)
                })
                return MockResponse().setBody(JSONObject()
                    .put("choices", JSONArray().put(JSONObject().put("message", JSONObject().put("content", JSONObject().put("items", cards).toString()))))
                    .put("usage", JSONObject().put("prompt_tokens", 30).put("completion_tokens", 5)).toString())
            }
        }
        start()
    }

    @After
    fun close() {
        db.close()
        server.shutdown()
    }

    @Test
    fun typedTextBecomesSavedCardsAndAFailingModelKeepsTheText() = runBlocking {
        TestKeyStore.install()
        val settings = AndroidDigestSettings(context, LlmClient())
        settings.providers.save(null, null, "本机", server.url("/v1").toString(), "m-1", "sk-test", "", "")
        val memory = db.memory()
        // Wired as GarvimexApp wires it.
        val todos = RoomManualTodos(
            memory, CoroutineScope(Dispatchers.IO),
            { settings.skillCredentials(null) },
            settings.failover.request("手动待办", memory, UsagePurpose.Digest, LlmClient()::chatJson),
            { memory.addUsage(LocalDate.now().toString(), it.promptTokens, it.completionTokens, UsagePurpose.Digest) },
            hasBackup = settings.failover::isAvailable,
        )

        // Splitting "买牛奶；给小王回电话" on "；" gives two cards.
        val drafts = todos.draft("买牛奶；给小王回电话")
        assertEquals(TodoDrafts(listOf(TodoDraft("待办", "我要做", "买牛奶", null, null, null, true),
            TodoDraft("待办", "我要做", "给小王回电话", null, null, null, true)), normalized = true), drafts)
        todos.add(drafts.drafts, ItemOrigin.Typed, "买牛奶；给小王回电话")
        // The test waits up to 20 s on the items flow until both cards are present, rather than
        // assuming add has already written them.
        val saved = withTimeout(20_000) { memory.itemsByCategory(listOf("待办")).first { it.size == 2 } }
        assertEquals(setOf("买牛奶", "给小王回电话"), saved.map { it.content }.toSet())
        // Flattening every status and origin and then taking distinct values leaves exactly
        // Accepted and typed, so each item has both.
        assertEquals(listOf("Accepted", "typed"), saved.flatMap { listOf(it.status, it.origin) }.distinct())
        val today = LocalDate.now().toString()
        // 30 + 5 = 35 tokens, from the one draft request.
        assertEquals(35L, memory.usageByPurpose(today, today).first().single().let { it.promptTokens + it.completionTokens })

        down = true
        // With the only provider failing, the draft is the typed text as one card, marked not
        // normalized.
        assertEquals(TodoDrafts(listOf(TodoDraft("待办", "我要做", "明早跑步", null, null, null)), normalized = false), todos.draft("明早跑步"))
    }
}
