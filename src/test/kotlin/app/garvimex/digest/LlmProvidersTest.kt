/*
 * Covers provider management through AndroidDigestSettings, using two mock servers. The "up"
 * server serves only the bearer key k-up: it lists models, and in both plain and streamed chat it
 * echoes back the requested model. The "down" server answers 503 to everything. The first test
 * walks through listing models, saving, test calls, activation, reordering, and reloading the
 * saved list and keys in a fresh settings instance. The second test checks failover from a broken
 * provider to a working one, cooling down the failed provider, and clearing that cooldown when a
 * test call passes.
 */
package app.garvimex.digest

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.garvimex.yuban.TestKeyStore
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Managing LLM providers through the settings the app builds: a custom base URL, its model list,
 * a test call, activation, order, and failover to the next provider when one fails.
 */
@RunWith(RobolectricTestRunner::class)
class LlmProvidersTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val up = MockWebServer()
    private val down = MockWebServer()

    @Before
    fun start() {
        TestKeyStore.install()
        // A working OpenAI-compatible server: models listed per key, chat echoes the model name.
        up.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Any other key gets 401, listing included, which is why model listing with
                // "wrong" comes back empty and a test with "wrong" fails.
                if (request.getHeader("Authorization") != "Bearer k-up") return MockResponse().setResponseCode(401)
                if (request.path!!.endsWith("/models")) {
                    // The server lists m-2 before m-1, but the first test expects them back as
                    // m-1, m-2.
                    return MockResponse().setBody("""{"data":[{"id":"m-2"},{"id":"m-1"}]}""")
                }
                val body = JSONObject(request.body.readUtf8())
                val model = body.getString("model")
                // The streamed reply is one content frame holding the model name, then a usage
                // frame and [DONE]. The plain reply's content is JSON with ok and reply.
                return if (body.optBoolean("stream")) {
                    MockResponse().setBody(
                        "data: {\"choices\":[{\"index\":0,\"delta\":{\"content\":\"$model\"},\"finish_reason\":\"stop\"}]}\n\n" +
                            "data: {\"choices\":[],\"usage\":{\"prompt_tokens\":4,\"completion_tokens\":1}}\n\ndata: [DONE]\n\n",
                    )
                } else {
                    val content = JSONObject().put("ok", true).put("reply", model).toString()
                    MockResponse().setBody(
                        JSONObject().put("choices", JSONArray().put(JSONObject().put("message", JSONObject().put("content", content))))
                            .put("usage", JSONObject().put("prompt_tokens", 4).put("completion_tokens", 1)).toString(),
                    )
                }
            }
        }
        down.dispatcher = object : Dispatcher() {
            // A 503 surfaces as LlmError.Server once failover is switched off.
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(503)
        }
        up.start()
        down.start()
    }

    @After
    fun stop() {
        up.shutdown()
        down.shutdown()
    }

    /**
     * The base URL has no trailing slash.
     */
    private val upUrl get() = up.url("/").toString().trimEnd('/')
    private val downUrl get() = down.url("/").toString().trimEnd('/')

    @Test
    fun addAFetchedModelTestItActivateAndReorder() = runBlocking {
        val settings = AndroidDigestSettings(context, LlmClient())
        val providers = settings.providers
        // A fresh install starts from the template placeholder without a key.
        assertEquals(listOf("deepseek"), providers.saved.value.map { it.id })
        assertFalse(settings.hasKey.value)

        // The first argument is null here because the provider has not been saved yet; the URL and
        // key are passed in directly.
        assertEquals(listOf("m-1", "m-2"), providers.models(null, upUrl, "k-up"))
        assertEquals(emptyList<String>(), providers.models(null, upUrl, "wrong"))
        // save returns the new provider's id. Because it is the first real provider, it becomes
        // active.
        val custom = providers.save(null, null, "本机", upUrl, "m-1", "k-up", "", "")
        // The first saved provider replaces the placeholder as the active one.
        assertEquals(custom, providers.activeId.value)
        assertTrue(settings.hasKey.value)
        // With a null key, the test call uses the key stored for that id, and k-up passes.
        assertTrue(providers.test(custom, upUrl, "m-1", null).isSuccess)
        // The message joins the active provider's name and model.
        assertEquals("可用（本机）：m-1", settings.test().getOrThrow())
        // Without an id, the "wrong" key is the one sent, and the 401 fails the test.
        assertTrue(providers.test(null, upUrl, "m-1", "wrong").isFailure)

        val second = providers.save(null, null, "备用", upUrl, "m-2", "k-up", "", "")
        // Saving a second provider leaves the active one unchanged.
        assertEquals(custom, providers.activeId.value)
        providers.activate(second)
        assertEquals("m-2", settings.preset.model)
        providers.move(second, 0)
        // move puts second at index 0; the placeholder and custom keep their relative order after
        // it.
        assertEquals(listOf(second, "deepseek", custom), providers.saved.value.map { it.id })
        // Saved providers and their keys survive a restart.
        val again = AndroidDigestSettings(context, LlmClient())
        assertEquals(listOf(second, "deepseek", custom), again.providers.saved.value.map { it.id })
        // skillCredentials(null) gives the active provider together with its key.
        assertEquals(second to "k-up", again.skillCredentials(null).let { it.first.id to it.second })
    }

    @Test
    fun aFailingProviderFailsOverToTheNextOneWhenEnabled() = runBlocking {
        val settings = AndroidDigestSettings(context, LlmClient())
        val providers = settings.providers
        // Saved first, so broken becomes the active preset.
        val broken = providers.save(null, null, "坏的", downUrl, "m-down", "k-down", "", "")
        providers.save(null, null, "好的", upUrl, "m-up", "k-up", "", "")
        val preset = settings.preset
        assertEquals(broken, preset.id)
        val failover = settings.failover
        val messages = JSONArray().put(JSONObject().put("role", "user").put("content", "hi"))
        suspend fun ask(session: LlmFailover.StreamSession): String =
            failover.stream("问答", session, messages, JSONArray(), LlmClient(), {}, { _, _ -> }, false).content

        failover.setEnabled(true)
        assertTrue(failover.hasBackup(preset))
        val session = LlmFailover.StreamSession(preset, "k-down")
        // down answers 503, so failover moves on to the next provider, whose model m-up comes
        // back.
        assertEquals("m-up", ask(session))
        // The conversation stays with the provider that answered; the broken one cools down.
        assertEquals("m-up", session.preset.model)
        assertEquals("k-up", session.key)
        assertTrue((failover.cooling[broken]?.until ?: 0L) > System.currentTimeMillis())

        // Switched off, the failure reaches the caller.
        failover.setEnabled(false)
        // Disabled, failover reports no backup, so the 503 reaches the caller.
        assertFalse(failover.hasBackup(preset))
        try {
            ask(LlmFailover.StreamSession(preset, "k-down"))
            fail()
        } catch (e: LlmException) {
            assertEquals(LlmError.Server, e.type)
        }
        // A passed test clears the cooling.
        providers.test(broken, downUrl, "m-down", null)
        // A test against the still-failing server leaves the cooldown in place.
        assertTrue(failover.cooling.containsKey(broken))
        // Re-saved under the same id but pointed at up with key k-up; up echoes any model,
        // including m-down.
        providers.save(broken, null, "坏的", upUrl, "m-down", "k-up", "", "")
        assertTrue(providers.test(broken, upUrl, "m-down", null).isSuccess)
        assertFalse(failover.cooling.containsKey(broken))
    }
}
