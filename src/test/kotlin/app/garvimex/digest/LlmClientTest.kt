/*
 * Exercises LlmClient against a mock server that speaks the OpenAI chat-completions format. start
 * installs a dispatcher that stores every JSON request body in bodies and hands the reply off to
 * the test's lambda, then returns a preset whose base URL is the server's /v1. The tests cover
 * three paths. The first is the plain chatJson call: what it sends, and the content and usage it
 * reads back. The second is the mapping of HTTP failures and cut-off replies onto LlmError types.
 * The third is streamChat over server-sent events, which delivers text deltas, tool-call fragments
 * joined across frames, and a final usage-only frame.
 */
package app.garvimex.digest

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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat client against an OpenAI-compatible server on this machine. */
@RunWith(RobolectricTestRunner::class)
class LlmClientTest {
    private val server = MockWebServer()
    /**
     * Filled on the server's dispatcher thread and read by the test once the calls return, hence
     * the lock at each append.
     */
    private val bodies = mutableListOf<JSONObject>()

    @After
    fun stop() = server.shutdown()

    /**
     * Each test calls this exactly once, since it starts the server.
     */
    private fun start(reply: (RecordedRequest, JSONObject) -> MockResponse): LlmPreset {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = JSONObject(request.body.readUtf8())
                synchronized(bodies) { bodies += body }
                return reply(request, body)
            }
        }
        server.start()
        // The client appends /chat/completions to this base, which gives the path checked in the
        // first test.
        return LlmPreset("p", "测试", server.url("/v1").toString().trimEnd('/'), "m-1")
    }

    /**
     * Builds a reply with one choice, a finish_reason of "stop" by default, and usage of 12 prompt
     * and 3 completion tokens.
     */
    private fun completion(content: String, finish: String = "stop") = MockResponse().setBody(
        JSONObject()
            .put("choices", JSONArray().put(JSONObject().put("message", JSONObject().put("content", content)).put("finish_reason", finish)))
            .put("usage", JSONObject().put("prompt_tokens", 12).put("completion_tokens", 3))
            .toString(),
    )

    @Test
    fun chatJsonSendsTheMessagesAndReturnsContentAndUsage() = runBlocking {
        val preset = start { request, body ->
            // The reply echoes the user message, so the test sees what was sent.
            assertEquals("/v1/chat/completions", request.path)
            assertEquals("Bearer k", request.getHeader("Authorization"))
            // Index 0 holds the system prompt, so the user text is at index 1.
            val user = body.getJSONArray("messages").getJSONObject(1).getString("content")
            // Echoing the user text as JSON lets the test parse the content it gets back.
            completion(JSONObject().put("echo", user).toString())
        }
        val reply = LlmClient().chatJson(preset, "k", "只输出 JSON。", "你好")
        assertEquals("你好", JSONObject(reply.content).getString("echo"))
        assertEquals(12L, reply.promptTokens)
        assertEquals(3L, reply.completionTokens)
        val sent = bodies.single()
        assertEquals("m-1", sent.getString("model"))
        // chatJson asks for a JSON object response.
        assertEquals("json_object", sent.getJSONObject("response_format").getString("type"))
        assertEquals("system", sent.getJSONArray("messages").getJSONObject(0).getString("role"))
    }

    @Test
    fun failuresAreClassifiedAndATruncatedReplyKeepsItsUsage() = runBlocking {
        // The system prompt passed in is empty, and the user text is read from index 0, so this
        // test expects no system message to be sent in that case.
        val preset = start { _, body ->
            when (val user = body.getJSONArray("messages").getJSONObject(0).getString("content")) {
                "cut" -> completion("{\"a\":", finish = "length")
                else -> MockResponse().setResponseCode(user.toInt()).setBody("{\"error\":{\"message\":\"no\"}}")
            }
        }
        val client = LlmClient()
        // Each status must become its own error type, and the status must be kept on the
        // exception: 401 Auth, 402 Quota, 429 RateLimit, 503 Server.
        for ((status, type) in listOf(401 to LlmError.Auth, 402 to LlmError.Quota, 429 to LlmError.RateLimit, 503 to LlmError.Server)) {
            try {
                client.chatJson(preset, "k", "", "$status")
                // Reached only if chatJson returned instead of throwing.
                fail("$status")
            } catch (e: LlmException) {
                assertEquals(type, e.type)
                assertEquals(status, e.status)
            }
        }
        try {
            // The content "{\"a\":" is cut off with a finish_reason of "length"; it fails as
            // Format, yet the exception still carries the 12 prompt tokens.
            client.chatJson(preset, "k", "", "cut")
            fail("cut")
        } catch (e: LlmException) {
            assertEquals(LlmError.Format, e.type)
            assertEquals(12L, e.usage?.promptTokens)
        }
    }

    @Test
    fun streamChatDeliversTextToolCallsAndUsage() = runBlocking {
        val preset = start { _, body ->
            // Tools are offered, and refused with tool_choice none when not allowed.
            val call = body.has("tools") && !body.has("tool_choice")
            val frames = if (call) {
                listOf(
                    """{"choices":[{"index":0,"delta":{"tool_calls":[{"index":0,"id":"c1","function":{"name":"search_notes","arguments":"{\"q\":"}}]}}]}""",
                    """{"choices":[{"index":0,"delta":{"tool_calls":[{"index":0,"function":{"arguments":"\"x\"}"}}]},"finish_reason":"tool_calls"}]}""",
                )
            } else {
                listOf(
                    """{"choices":[{"index":0,"delta":{"content":"你"}}]}""",
                    """{"choices":[{"index":0,"delta":{"content":"好"},"finish_reason":"stop"}]}""",
                )
            } + """{"choices":[],"usage":{"prompt_tokens":7,"completion_tokens":2}}"""
            MockResponse().setHeader("Content-Type", "text/event-stream")
                .setBody(frames.joinToString("") { "data: $it\n\n" } + "data: [DONE]\n\n")
        }
        val client = LlmClient()
        val messages = JSONArray().put(JSONObject().put("role", "user").put("content", "hi"))
        val tools = JSONArray().put(JSONObject().put("type", "function"))
        val chunks = mutableListOf<String>()
        var usage = 0L to 0L
        // The chunk callback receives each delta in order, and the usage callback receives the
        // prompt and completion token counts.
        val text = client.streamChat(preset, "k", messages, tools, { chunks += it }, { p, c -> usage = p to c }, allowTools = false)
        assertEquals(listOf("你", "好"), chunks)
        assertEquals("你好", text.content)
        assertEquals(7L to 2L, usage)
        assertTrue(bodies[0].getBoolean("stream"))

        // Here allowTools is left out and no tool_choice is sent, so the tool-call branch answers.
        val called = client.streamChat(preset, "k", messages, tools, {}, { _, _ -> })
        assertEquals(listOf(LlmToolCall("c1", "search_notes", "{\"q\":\"x\"}")), called.calls)
        assertFalse(bodies[1].has("tool_choice"))
    }
}
