package app.garvimex.ask

import android.content.Context
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.test.core.app.ApplicationProvider
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.MemoryItemEntity
import app.garvimex.digest.LlmClient
import app.garvimex.digest.LlmPreset
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Ask over a real database, with an OpenAI-compatible model served by mockwebserver. */
@RunWith(RobolectricTestRunner::class)
class AskTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = CaptureDatabase.open(context, "ask-test.db")
    private val server = MockWebServer()
    /**
     * SupervisorJob keeps one failed child from cancelling the scope handed to the repository.
     * close cancels this scope first, before the server and the database are shut.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After
    fun close() {
        scope.cancel()
        server.shutdown()
        db.close()
    }

    private fun asset(name: String) = context.assets.open("prompts/$name").bufferedReader().use { it.readText() }

    /**
     * Builds the repository from real parts. AskTools runs the SQL from ask-sql.json, proposals go
     * to AskChanges.propose, and the engine streams through LlmClient to the mock server with the
     * key "key". The suggestions passed in report no key and have a generator that returns an
     * empty list.
     */
    private fun repository(): RoomAskRepository {
        val tools = JSONArray(asset("ask-tools.json"))
        val retrieval = AskTools(db, JSONObject(asset("ask-sql.json")))
        val changes = AskChanges(db)
        val client = LlmClient()
        val preset = LlmPreset("test", "test", server.url("/v1").toString(), "model")
        return RoomAskRepository(
            dao = db.ask(),
            scope = scope,
            hasKey = { true },
            engine = {
                AskEngine(object : AskStream {
                    override suspend fun call(messages: JSONArray, tools: JSONArray, onText: (String) -> Unit, onUsage: (Long, Long) -> Unit) =
                        client.streamChat(preset, "key", messages, JSONArray(asset("ask-tools.json")), onText, onUsage)
                }, tools, retrieval::execute, { _, _ -> }, changes::propose)
            },
            system = { asset("ask.md") },
            recommended = AskSuggestions(context.getSharedPreferences("ask-suggestions", 0), { false }, { "" }, { emptyList() }),
            changes = changes,
            contextReader = AskContextReader(db),
        )
    }

    /**
     * Builds one chunk in the chat-completions stream shape: a single choice at index 0 with its
     * delta, and finish_reason set to JSON null while the stream is still going.
     */
    private fun frame(delta: JSONObject, finish: String?) = JSONObject().put("choices", JSONArray().put(
        JSONObject().put("index", 0).put("delta", delta).put("finish_reason", finish ?: JSONObject.NULL)))

    /**
     * Each frame becomes a data: event ended by a blank line, and the body closes with the [DONE]
     * marker.
     */
    private fun stream(vararg frames: JSONObject) = MockResponse().setHeader("Content-Type", "text/event-stream")
        .setBody(frames.joinToString("") { "data: $it\n\n" } + "data: [DONE]\n\n")

    private fun text(value: String) = stream(frame(JSONObject().put("content", value), null), frame(JSONObject(), "stop"))

    /**
     * Builds a single tool call whose arguments are sent as a JSON string, followed by a frame
     * that finishes with tool_calls. The call's id is call- followed by the tool name.
     */
    private fun call(name: String, arguments: JSONObject) = stream(frame(JSONObject().put("tool_calls", JSONArray().put(
        JSONObject().put("index", 0).put("id", "call-$name").put("function", JSONObject().put("name", name).put("arguments", arguments.toString())),
    )), null), frame(JSONObject(), "tool_calls"))

    /** The reply follows how many tool results the request already carries. */
    private fun serve(reply: (Int) -> MockResponse) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val messages = JSONObject(request.body.readUtf8()).getJSONArray("messages")
                // For example, the first request has no tool messages and gets reply 0. After
                // list_items has answered, the next request carries one tool message and gets
                // reply 1.
                return reply((0 until messages.length()).count { messages.getJSONObject(it).getString("role") == "tool" })
            }
        }
    }

    private suspend fun todo(): Long {
        val now = System.currentTimeMillis()
        val event = db.memory().insertEvent(MemoryEventEntity(
            startAt = now - 3_600_000, endAt = now - 3_000_000, scene = "通话", title = "房东来电", summary = "房东提醒月底前交房租",
            pointsJson = "[]", peopleJson = "[]", place = null, emotion = null, intensity = null, important = false,
            createdAt = now, model = "model",
        ))
        db.memory().insertItems(listOf(MemoryItemEntity(
            eventId = event, category = "待办", kind = null, content = "交房租", dueText = null, dueAt = null, who = null,
            lineId = null, status = "Accepted", createdAt = now,
        )))
        // Reads the first row's id, which belongs to this item as long as it is the only row in
        // the table.
        return db.query(SimpleSQLiteQuery("SELECT id FROM memory_items")).use { it.moveToFirst(); it.getLong(0) }
    }

    private fun status(id: Long) =
        db.query(SimpleSQLiteQuery("SELECT status FROM memory_items WHERE id=?", arrayOf(id))).use { it.moveToFirst(); it.getString(0) }

    @Test
    fun answerCitesWhatItsToolsFoundAndAProposedChangeRunsOnlyOnConfirm() = runBlocking(Dispatchers.IO) {
        val item = todo()
        // Three rounds: list_items searches for 房租, then propose_change asks to mark the item
        // Done, and the third request gets the final text.
        serve { tools ->
            when (tools) {
                0 -> call("list_items", JSONObject().put("keywords", JSONArray().put("房租")))
                1 -> call("propose_change", JSONObject().put("operation", "item_status").put("id", item).put("status", "Done"))
                else -> text("房租还在待办里[^1]，要标为完成请确认。")
            }
        }
        val repo = repository()
        repo.ask("房租交了吗？")
        // Waits until both the user message and the answer are present and the answer is no longer
        // streaming.
        val answer = withTimeout(20_000) { repo.messages.first { it.size == 2 && !it[1].streaming } }[1]
        assertEquals(null, answer.error)
        assertEquals("房租还在待办里[^1]，要标为完成请确认。", answer.text)
        // The answer's only source is the rent item.
        assertEquals(listOf("item" to item), answer.sources.map { it.kind to it.id })
        assertEquals(AskActionState.Pending, answer.action?.state)
        // Proposing the change on its own leaves the item's status unchanged.
        assertEquals("Accepted", status(item))

        repo.confirmAction(answer.id)
        withTimeout(10_000) { repo.messages.first { it.lastOrNull()?.action?.state == AskActionState.Done } }
        assertEquals("Done", status(item))
        // Confirming carries out the change without calling the model, so the server has still
        // seen only three requests.
        assertEquals(3, server.requestCount)
    }

    @Test
    fun stopEndsTheAnswerBeforeItsToolsRun() = runBlocking(Dispatchers.IO) {
        // throttleBody sends 32 bytes every 150 ms, so the tool-call reply is still streaming when
        // stop is called.
        serve { call("list_items", JSONObject()).throttleBody(32, 150, TimeUnit.MILLISECONDS) }
        val repo = repository()
        repo.ask("最近有什么待办？")
        withTimeout(10_000) { repo.messages.first { it.size == 2 } }
        // takeRequest blocks until the first request has reached the server.
        server.takeRequest()
        repo.stop()
        val stopped = withTimeout(20_000) { repo.messages.first { it.size == 2 && !it[1].streaming } }[1]
        assertEquals("已停止", stopped.text)
        // Once the stream is stopped, no request carrying a tool result follows.
        assertEquals(1, server.requestCount)
        val saved = db.ask().messages(repo.currentConversation.value!!)
        assertEquals(listOf("User", "Assistant"), saved.map { it.role })
    }

    @Test
    fun historyOpensRenamesSearchesAndDeletesConversations() = runBlocking(Dispatchers.IO) {
        serve { text("今天没有新的记录。") }
        val repo = repository()
        repo.ask("今天有什么事？")
        withTimeout(20_000) { repo.messages.first { it.size == 2 && !it[1].streaming } }
        val id = repo.currentConversation.value!!
        val row = repo.history("", 10).first().single()
        // The history row takes its title from the first question and counts both messages, and
        // its preview is the answer.
        assertEquals("今天有什么事？" to 2, row.title to row.messageCount)
        assertEquals("今天没有新的记录。", row.preview)

        repo.newConversation()
        withTimeout(10_000) { repo.messages.first { it.isEmpty() } }
        repo.openConversation(id)
        assertEquals(2, withTimeout(10_000) { repo.messages.first { it.isNotEmpty() } }.size)

        repo.renameConversation(id, "  日常  ")
        withTimeout(10_000) { repo.history("日常", 10).first { it.isNotEmpty() } }
        assertTrue(repo.history("房租", 10).first().isEmpty())

        repo.deleteConversation(id)
        withTimeout(10_000) { repo.history("", 10).first { it.isEmpty() } }
        // The open conversation's messages clear after the row is gone, not with it.
        withTimeout(10_000) { repo.messages.first { it.isEmpty() } }
        // A JUnit 4 test method must return void. Without this line the runBlocking block would
        // return the list produced by withTimeout.
        Unit
    }
}
