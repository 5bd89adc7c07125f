/*
 * Runs the digest runner end to end against a mock chat server and a capture database opened once
 * per test instance. The server's fake model reads the numbered transcript lines out of the user
 * message and answers with one event spanning all of them plus one to-do taken from the last line,
 * so the tests can check both what was sent and what was stored. Each test seeds a finished
 * recording with talk, builds the runner with runner(), runs it, and then inspects events, pending
 * items, undigested lines and recorded token usage. The database and the server are both closed
 * after every test.
 */
package app.garvimex.digest

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.yuban.TestKeyStore
import java.time.LocalDate
import kotlinx.coroutines.flow.first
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
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Digesting pending transcript lines into events and items through the configured model, and "run now". */
@RunWith(RobolectricTestRunner::class)
class DigestRunnerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Opened under a fixed file name and closed in close(), so every test gets its own handle.
     */
    private val db = CaptureDatabase.open(context, "digest-runner.db")
    private val server = MockWebServer().apply {
        // The model makes one event of all numbered lines, titled with the first line's words, and a
        // to-do from the last line.
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Only the second message, after the system prompt, is read; it holds the numbered
                // lines.
                val user = JSONObject(request.body.readUtf8()).getJSONArray("messages").getJSONObject(1).getString("content")
                // Matches lines of the form "[n] token name：text", one per line in multiline mode;
                // group 2 is the text after the full-width colon. With talk's two lines,
                // lines.size is 2, so the event covers 1 to 2, its title is "周会定了排期" and its
                // summary is "2 句".
                val lines = Regex("""^\[(\d+)] \S+ [^：]+：(.*)$""", RegexOption.MULTILINE).findAll(user).toList()
                // The from, to and line fields are 1-based line numbers, so the to-do points at
                // the last line. first() and last() would throw on a message in which no line
                // matches.
                val digest = JSONObject()
                    .put("events", JSONArray().put(JSONObject().put("from", 1).put("to", lines.size).put("scene", "工作")
                        .put("title", lines.first().groupValues[2]).put("summary", "${lines.size} 句")))
                    .put("items", JSONArray().put(JSONObject().put("category", "待办").put("content", lines.last().groupValues[2])
                        .put("line", lines.size)))
                // The usage adds up to 50 + 10 = 60 tokens, which is the total the first test
                // expects for today.
                return MockResponse().setBody(JSONObject().put("model", "m-1")
                    .put("choices", JSONArray().put(JSONObject().put("message", JSONObject().put("content", digest.toString()))))
                    .put("usage", JSONObject().put("prompt_tokens", 50).put("completion_tokens", 10)).toString())
            }
        }
        // Started here so that server.url is valid by the time runner() saves the provider.
        start()
    }

    @After
    fun close() {
        db.close()
        server.shutdown()
    }

    /** The runner as GarvimexApp builds it, against a provider on this machine. */
    private fun runner(): DigestRunner = runBlocking {
        // Installed before the settings are built, because the provider saved next stores a key.
        TestKeyStore.install()
        val settings = AndroidDigestSettings(context, LlmClient())
        // Points the provider at the mock server's /v1 with model m-1. As the only saved provider
        // it is the one the runner uses.
        settings.providers.save(null, null, "本机", server.url("/v1").toString(), "m-1", "sk-test", "", "")
        // The first lambda returns a fixed string and the second always returns true.
        DigestRunner(context, db.memory(), LlmClient(), settings, { "整理原话" }, { true })
    }

    /** One finished recording, its voiceprints done, with two lines ending [endsAgo] ms ago. */
    private suspend fun talk(endsAgo: Long) {
        // end is the end time of the last line; the segment lasts 60 s, and each of its two lines
        // covers 30 s.
        val end = System.currentTimeMillis() - endsAgo
        // The segment is marked Done and its voiceprintProcessedAt is set to its end.
        db.capture().segment(SegmentEntity(1, end - 60_000, end, "mic", "seg.m4a", 5, status = "Done", voiceprintProcessedAt = end))
        db.transcribe().insertLines(listOf(
            TranscriptLineEntity(segmentId = 1, startAt = end - 60_000, endAt = end - 30_000, text = "周会定了排期", speakerTag = null),
            TranscriptLineEntity(segmentId = 1, startAt = end - 30_000, endAt = end, text = "我周五前发周报", speakerTag = null),
        ))
    }

    @Test
    fun settledLinesBecomeAnEventWithItsToDo() = runBlocking {
        // Twenty minutes after the last line counts as settled, while the other test shows that
        // one minute does not.
        talk(endsAgo = 20 * 60_000L)
        val runner = runner()

        assertFalse(runner.run())

        val memory = db.memory()
        // The range from 0 to Long.MAX_VALUE covers every stored event, and single() requires that
        // there be exactly one.
        val event = memory.events(0, Long.MAX_VALUE).first().single()
        assertEquals("周会定了排期" to "2 句", event.title to event.summary)
        val todo = memory.pendingItems().first().single()
        assertEquals(Triple(event.id, "待办", "我周五前发周报"), Triple(todo.eventId, todo.category, todo.content))
        // The fake reply carries no kind, so "我要做" is filled in by the app.
        assertEquals("我要做", todo.kind)
        assertEquals(emptyList<TranscriptLineEntity>(), memory.undigestedLines())
        // The second part of the runner's last-run state stays null after this successful run.
        assertNull(runner.last.value.second)
        val today = LocalDate.now().toString()
        // Sums prompt and completion tokens over every usage row for today: 50 + 10 = 60.
        assertEquals(60L, memory.usageByPurpose(today, today).first().sumOf { it.promptTokens + it.completionTokens })
    }

    @Test
    fun runNowDigestsAConversationStillGoingOn() = runBlocking {
        talk(endsAgo = 60_000L)
        val runner = runner()

        // The periodic run waits for the pause after the last line.
        runner.run()
        assertEquals(0, server.requestCount)
        assertEquals(2, db.memory().undigestedLines().size)

        // "Run now" (a manual full run) forces the open conversation through.
        runner.run(force = true, manual = true)
        assertEquals(1, server.requestCount)
        assertEquals(listOf("周会定了排期"), db.memory().events(0, Long.MAX_VALUE).first().map { it.title })
        assertEquals(emptyList<TranscriptLineEntity>(), db.memory().undigestedLines())
    }
}
