/*
 * Checks LocalSkillRepository, wired to AndroidDigestSettings, a MockWebServer acting as the
 * model, and a Notifier that records every push. When the first message equals
 * SkillDrafter.SYSTEM, the server returns a fixed skill draft. Otherwise it pulls an event title
 * from the last user message and returns one card for it, or no cards if no title is found. setUp
 * builds everything fresh for each test. tearDown cancels the repository's scope and waits for it
 * before closing the database. The tests cover trial versus stored runs, pushes after a digest,
 * and saving a drafted skill.
 */
package app.garvimex.skills

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.garvimex.appDisplayName
import app.garvimex.data.CaptureDatabase
import app.garvimex.getAppName
import app.garvimex.data.MemoryEventEntity
import app.garvimex.digest.AndroidDigestSettings
import app.garvimex.digest.LlmClient
import app.garvimex.push.Notifier
import app.garvimex.push.PushTopic
import app.garvimex.usage.UsagePurpose
import app.garvimex.yuban.TestKeyStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Skill runs as GarvimexApp wires LocalSkillRepository, with the model on this machine: it makes one
 * card about whatever event the input names, and drafts a skill when asked by the drafter's prompt.
 */
@RunWith(RobolectricTestRunner::class)
class SkillRunsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()
    /**
     * SupervisorJob keeps one failing child from cancelling the others; tearDown cancels the whole
     * job.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Each entry records a pushed title and its topic. Access is synchronized because send may be
     * called from IO threads.
     */
    private val pushed = mutableListOf<Pair<String, PushTopic?>>()
    private lateinit var db: CaptureDatabase
    private lateinit var skills: LocalSkillRepository

    @Before
    fun setUp() {
        TestKeyStore.install()
        appDisplayName = getAppName(context)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val messages = JSONObject(request.body.readUtf8()).getJSONArray("messages")
                val user = messages.getJSONObject(messages.length() - 1).getString("content")
                // Drafter requests are told apart only by a system message equal to
                // SkillDrafter.SYSTEM.
                val reply = if (messages.getJSONObject(0).getString("content") == SkillDrafter.SYSTEM) {
                    JSONObject().put("skill", JSONObject().put("name", "喝水").put("prompt", "记下喝了几杯水")
                        .put("trigger", JSONObject().put("type", "Daily").put("minutes", 21 * 60))
                        .put("fields", JSONArray().put(JSONObject().put("key", "cups").put("label", "杯数").put("type", "Number"))))
                } else {
                    // Takes the text after a "～…:MM " time and before "：". For example, "～09:30
                    // 周会：" yields "周会".
                    val title = Regex("～.*?:\\d\\d (.+?)：").find(user)?.groupValues?.get(1)
                    val values = JSONObject().put("done", JSONArray().put(title)).put("topic", title).put("conclusion", "定了")
                    // When the regex finds no title, the reply holds an empty card list instead of
                    // a card with a null title.
                    JSONObject().put("cards", if (title == null) JSONArray() else JSONArray().put(
                        JSONObject().put("title", title).put("entity", title).put("at", "09:00").put("values", values)))
                }
                return MockResponse().setBody(JSONObject().put("choices", JSONArray().put(JSONObject()
                    .put("message", JSONObject().put("content", reply.toString())).put("finish_reason", "stop"))).toString())
            }
        }
        server.start()
        db = CaptureDatabase.open(context, "skills-test.db")
        val digest = AndroidDigestSettings(context, LlmClient())
        // save returns the new provider's id, and it is activated straight away so the skill calls
        // use this server.
        digest.providers.activate(runBlocking { digest.providers.save(null, null, "本机", server.url("/v1").toString(), "m-1", "sk-llm", "", "") })
        val client = LlmClient()
        // Skill runs and drafting use separate failover requests, booked under UsagePurpose.Skill
        // and UsagePurpose.Draft.
        skills = LocalSkillRepository(
            SkillFiles(context), db.skills(), db.memory(), scope, digest::skillCredentials,
            digest.failover.request("技能", db.memory(), UsagePurpose.Skill, client::chatJson),
            notifier = object : Notifier {
                override suspend fun send(title: String, body: String, deepLink: String?, topic: PushTopic?) {
                    synchronized(pushed) { pushed += title to topic }
                }
            },
            isAvailable = digest.failover::isAvailable,
            onChatFailover = digest.failover.request("技能生成", db.memory(), UsagePurpose.Draft, client::chatJson),
        )
    }

    @After
    fun tearDown() {
        // What the repository launched ends before its database closes.
        runBlocking { scope.coroutineContext.job.cancelAndJoin() }
        db.close()
        server.shutdown()
    }

    /**
     * Each event lasts 30_000 ms, and its createdAt is the insertion time.
     */
    private suspend fun event(title: String, at: Long) = db.memory().insertEvent(MemoryEventEntity(
        startAt = at, endAt = at + 30_000, scene = "工作", title = title, summary = "", pointsJson = "[]", peopleJson = "[]",
        place = null, emotion = null, intensity = null, important = false, createdAt = System.currentTimeMillis(), model = "m-1",
    ))

    @Test
    fun aCardMadeNowIsKeptAndATrialRunKeepsNone() = runBlocking(Dispatchers.IO) {
        // One minute in the past, so the event falls on the current date given by
        // SkillSchedule.date.
        val at = System.currentTimeMillis() - 60_000
        val day = SkillSchedule.date(at)
        event("交房租", at)
        val trial = skills.trial("evening_note", day, "只写一条") as SkillRunResult.Cards
        // A trial card has a negative id, and nothing is stored for the day.
        assertTrue(trial.cards.single().id < 0)
        assertTrue(skills.cards(day).first().isEmpty())

        val made = skills.runNow("evening_note", day) as SkillRunResult.Cards
        assertEquals("交房租", made.cards.single().title)
        assertEquals(listOf("交房租"), skills.cards(day).first().map { it.title })
        // Neither the trial nor runNow pushed anything.
        assertTrue(pushed.isEmpty())
    }

    @Test
    fun afterADigestAnEnabledSkillRunsOnceAGapAndPushesItsNewCard() = runBlocking(Dispatchers.IO) {
        skills.setPush("meeting", true)
        event("周会", System.currentTimeMillis() - 60_000)
        skills.afterDigest()
        // Only the last space-separated word of the pushed title is compared, and that word must
        // be the event title.
        assertEquals(listOf("周会" to PushTopic.SkillCard), pushed.map { it.first.substringAfterLast(' ') to it.second })
        event("复盘会", System.currentTimeMillis() - 30_000)
        skills.afterDigest()
        // A second afterDigest straight after the first pushes nothing for the new event.
        assertEquals(1, pushed.size)
        skills.afterDigest(manual = true)
        // The manual run goes past that gap and pushes the second card.
        assertEquals(2, pushed.size)
    }

    @Test
    fun aDraftedSkillIsSavedAsMine() = runBlocking(Dispatchers.IO) {
        // A single turn is enough for the mock to return the finished draft, and the cast fails
        // the test otherwise.
        val step = skills.draft(listOf(DraftTurn(true, "每天记下喝了几杯水"))).getOrThrow() as DraftStep.Done
        val id = skills.saveMine(step.draft.skill, step.draft.prompt).getOrThrow()
        val saved = skills.skills.value.single { it.id == id }
        // The saved skill is of origin Mine and keeps the drafted name "喝水".
        assertEquals(SkillOrigin.Mine to "喝水", saved.origin to saved.name)
        assertEquals("记下喝了几杯水", skills.prompt(id))
    }
}
