/*
 * Runs redo jobs end to end against a MockWebServer that answers both the transcription and the
 * chat endpoints, with the app's real settings, engine and service wired in setUp. Each test seeds
 * a recorded segment, its transcript line, the event it was digested into and a to-do, then starts
 * a job through run, which drains the service's queue and returns the finished job. Assertions
 * read back the database with raw SQL, the request paths the server saw, and the job state; undo
 * is checked against redo_snapshot by shifting its timestamps. The dispatcher picks its reply from
 * marker text in the last chat message.
 */
package app.garvimex.redo

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.garvimex.AppGraph
import app.garvimex.appDisplayName
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.MemoryItemEntity
import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.digest.AndroidDigestSettings
import app.garvimex.digest.LlmClient
import app.garvimex.skills.SKILL_ZONE
import app.garvimex.skills.SkillCardRow
import app.garvimex.transcribe.AndroidTranscribeSettings
import app.garvimex.transcribe.TranscribeSource
import app.garvimex.yuban.TestKeyStore
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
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
import org.robolectric.Shadows.shadowOf

/**
 * Redo jobs as the app wires them (createRedoEngine, AndroidRedoService), with the custom ASR and
 * LLM endpoints on this machine. The LLM makes one event of all the numbered lines it is sent,
 * titled with the first line's text; a merge is titled with the records' titles joined by "+". A
 * skill makes no cards.
 */
@RunWith(RobolectricTestRunner::class)
class RedoJobsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    /**
     * Every request path in arrival order, locked because the dispatcher adds to it on server
     * threads.
     */
    private val paths = mutableListOf<String>()
    /**
     * Shared by the chooser, engine and service, and cancelled in tearDown so no coroutine
     * outlives the test.
     */
    private val scope = CoroutineScope(Job())
    private lateinit var db: CaptureDatabase
    private lateinit var service: AndroidRedoService
    /**
     * Id of the saved LLM provider, passed as llmPresetId.
     */
    private lateinit var llm: String
    /** The items the LLM lists beside its event. */
    private var items = JSONArray()
    /**
     * Base time in ms for seeding.
     */
    private val t = 1_700_000_000_000L

    @Before
    fun setUp() {
        TestKeyStore.install()
        // appDisplayName is global, so each test sets it before the service is built.
        appDisplayName = "声迹"
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                synchronized(paths) { paths += request.path!! }
                // Transcription requests get a fixed text, so a redo with ASR replaces the line
                // with 重新听到的原话.
                if (request.path!!.endsWith("/audio/transcriptions")) {
                    return MockResponse().setBody("""{"text":"重新听到的原话"}""")
                }
                val messages = JSONObject(request.body.readUtf8()).getJSONArray("messages")
                // Only the last message decides the reply.
                val user = messages.getJSONObject(messages.length() - 1).getString("content")
                // A prompt containing 【记录 is answered as a merge: each 标题：line adds a title,
                // joined with +.
                val reply = if ("【记录" in user) {
                    val titles = Regex("标题：(.+)").findAll(user).joinToString("+") { it.groupValues[1] }
                    JSONObject().put("merged", JSONObject().put("title", titles).put("scene", "工作"))
                } else if ("归属日期" in user) {
                    JSONObject().put("cards", JSONArray())
                } else {
                    // Any other prompt is a digest: each numbered line with a full-width colon is
                    // counted, and one event spans from 1 to that count, titled with the first
                    // line's text after the colon.
                    val numbered = Regex("""^\[(\d+)] \S+ [^：]*：(.*)$""", RegexOption.MULTILINE).findAll(user).toList()
                    JSONObject().put("events", JSONArray().put(
                        JSONObject().put("from", 1).put("to", numbered.size).put("title", numbered.first().groupValues[2]).put("scene", "工作"),
                    )).put("items", items)
                }
                // Replies use the chat-completions shape, choices[0].message.content, with
                // finish_reason stop.
                return MockResponse().setBody(JSONObject().put("choices", JSONArray().put(
                    JSONObject().put("message", JSONObject().put("content", reply.toString())).put("finish_reason", "stop"),
                )).toString())
            }
        }
        // Started before the url calls below so they carry the real port.
        server.start()
        // The database is deleted before it is opened so each test starts empty.
        context.deleteDatabase("redo-test.db")
        db = CaptureDatabase.open(context, "redo-test.db")
        val asr = AndroidTranscribeSettings(context).apply {
            setSource(TranscribeSource.Custom)
            // Custom ASR source pointed at the mock server's /v1 base.
            saveCustomAll(server.url("/v1").toString(), "whisper-1", "sk-asr")
        }
        val digest = AndroidDigestSettings(context, LlmClient())
        // save suspends and returns the new provider's id, hence runBlocking inside the
        // non-suspend setUp.
        llm = runBlocking { digest.providers.save(null, null, "本机", server.url("/v1").toString(), "m-1", "sk-llm", "", "") }
        val chooser = AndroidAsrChooser(context, asr, scope, priceHint = { null })
        val engine = createRedoEngine(
            context, db, chooser, asr, digest, LlmClient(), { emptyList() }, { "整理" }, { "合并" }, {}, { true },
        )
        // enqueue does nothing here; run drives queued jobs itself through drain.
        service = AndroidRedoService(
            context, db, chooser, engine, scope, { llmOptions(digest) }, { digest.presetId.value }, enqueue = {},
        )
    }

    @After
    fun tearDown() {
        // Cancelled before the database closes, so no job is left touching it.
        scope.cancel()
        db.close()
        server.shutdown()
    }

    /** One recorded minute at [at] with one line and the event it was digested into, with a to-do. */
    private suspend fun seed(id: Long, at: Long, text: String, title: String): Long {
        // The clip file must exist for its audio to count; the estimate test deletes it to make
        // the segment expire.
        val audio = File(context.filesDir, "seg-$id.ogg").apply { writeBytes(ByteArray(64)) }
        db.capture().segment(SegmentEntity(id = id, startAt = at, endAt = at + 60_000, sourceId = "mic", path = audio.path, sizeBytes = 64, status = "Done"))
        // The line is marked digested at the seed time.
        db.transcribe().insertLines(listOf(TranscriptLineEntity(id = id, segmentId = id, startAt = at + 1_000, endAt = at + 5_000, text = text, speakerTag = null, digestedAt = at)))
        val event = db.memory().insertEvent(MemoryEventEntity(
            startAt = at + 1_000, endAt = at + 5_000, scene = "工作", title = title, summary = "", pointsJson = "[]",
            peopleJson = "[]", place = null, emotion = null, intensity = null, important = false, createdAt = at, model = "m-0",
        ))
        // Links the line to the event, which the merge tests read to find each event's lines.
        db.memory().assignLines(listOf(id), event)
        // A Pending to-do tied to the line, which undo is expected to bring back.
        db.memory().insertItems(listOf(MemoryItemEntity(
            eventId = event, category = "待办", kind = null, content = "旧待办", dueText = null, dueAt = null, who = "我", lineId = id, status = "Pending", createdAt = at,
        )))
        return event
    }

    /**
     * Titles of live events in start order, read with raw SQL so rows with deleted = 1 are left
     * out.
     */
    private fun titles() = db.openHelper.readableDatabase.query("SELECT title FROM memory_events WHERE deleted = 0 ORDER BY startAt").use { c ->
        buildList { while (c.moveToNext()) add(c.getString(0)) }
    }

    /**
     * Starts a job, runs the queue to completion with drain, then returns the job's final entry.
     */
    private suspend fun run(request: RedoRequest): RedoJob {
        val id = service.start(request)
        service.drain {}
        return service.jobs.value.single { it.id == id }
    }

    @Test
    fun redoTranscribesAndDigestsAgainWithTheChosenAsrAndLlm() = runBlocking {
        val event = seed(1, t, "旧的原话", "旧事")
        // ASR and LLM are both chosen, so the job calls the transcription endpoint first and then
        // one chat completion.
        val job = run(RedoRequest(eventIds = listOf(event), scope = RedoScope.TranscribeAndDigest, asr = TranscribeSource.Custom, llmPresetId = llm))
        assertEquals(RedoJobState.Done("重做完成", true), job.state)
        assertEquals(listOf("/v1/audio/transcriptions", "/v1/chat/completions"), paths)
        assertEquals(listOf("重新听到的原话"), db.transcribe().linesForRedo(1).map { it.text })
        // The digest reply titles its event with the first line, so the new event's title equals
        // the new transcript.
        assertEquals(listOf("重新听到的原话"), titles())
    }

    @Test
    fun estimateCountsTheAudioAndWhatIsGone() = runBlocking {
        val event = seed(1, t, "旧的原话", "旧事")
        val request = RedoRequest(eventIds = listOf(event), scope = RedoScope.TranscribeAndDigest, asr = TranscribeSource.Custom)
        // A cloud source takes 3 s plus a fifth of the audio, and each range adds 15 s of digesting.
        assertEquals(RedoEstimate(1, 1, 60_000, 0, 0, 0, 30_000, null), service.estimate(request))
        // Removing the clip makes the segment expired, and the event it feeds is counted as
        // expired as well.
        File(context.filesDir, "seg-1.ogg").delete()
        val gone = service.estimate(request)
        assertEquals(1, gone.expiredSegments)
        assertEquals(1, gone.expiredEvents)
    }

    @Test
    fun undoRestoresTheOldRecordsOnlyWithinADay() = runBlocking {
        val event = seed(1, t, "旧的原话", "旧事")
        // DigestOnly keeps the old line, so the new event takes the old text as its title.
        val job = run(RedoRequest(eventIds = listOf(event), scope = RedoScope.DigestOnly, llmPresetId = llm))
        assertEquals(RedoJobState.Done("重做完成", true), job.state)
        assertEquals(listOf("旧的原话"), titles())
        // Moving the snapshot a day back puts it outside undo's one-day window.
        db.openHelper.writableDatabase.execSQL("UPDATE redo_snapshot SET at = at - 86400000")
        assertEquals("只能撤销一天内最近一次重做", service.undo(job.id).exceptionOrNull()?.message)
        // Moving it back into the window lets undo succeed.
        db.openHelper.writableDatabase.execSQL("UPDATE redo_snapshot SET at = at + 86400000")
        assertTrue(service.undo(job.id).isSuccess)
        assertEquals(listOf("旧事"), titles())
        // Undo also restores the to-do that the redo replaced.
        assertEquals(listOf("旧待办"), db.redoData().items(listOf(event)).map { it.content })
        assertEquals(RedoJobState.Undone, service.jobs.value.single().state)
        // The snapshot is gone, so the same redo cannot be undone twice.
        assertTrue(service.undo(job.id).isFailure)
    }

    @Test
    fun aNewItemWithoutALineIsKeptBesideAReviewedOne() = runBlocking {
        val event = seed(1, t, "旧的原话", "旧事")
        // The old to-do is marked Accepted, a reviewed state the redo has to keep.
        db.openHelper.writableDatabase.execSQL("UPDATE memory_items SET status = 'Accepted'")
        // The LLM now returns a to-do with no line attached.
        items = JSONArray().put(JSONObject().put("category", "待办").put("content", "新待办"))
        val job = run(RedoRequest(eventIds = listOf(event), scope = RedoScope.DigestOnly, llmPresetId = llm))
        assertEquals(RedoJobState.Done("重做完成", true), job.state)
        val contents = db.openHelper.readableDatabase.query("SELECT content FROM memory_items WHERE deleted = 0 ORDER BY id").use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0)) }
        }
        // Both survive in id order: the accepted old one, then the new one.
        assertEquals(listOf("旧待办", "新待办"), contents)
    }

    @Test
    fun mergeJoinsNeighbouringEventsIntoOne() = runBlocking {
        val first = seed(1, t, "早上的话", "晨会")
        val second = seed(2, t + 120_000, "接着的话", "复盘")
        // Ids are given out of order, yet the merged title runs 晨会 then 复盘.
        val job = run(RedoRequest(eventIds = listOf(second, first), scope = RedoScope.Merge, llmPresetId = llm))
        assertEquals(RedoJobState.Done("合并完成", true), job.state)
        assertEquals(listOf("晨会+复盘"), titles())
        assertTrue(service.undo(job.id).isSuccess)
        // Undo splits the merge back into the two original events.
        assertEquals(listOf("晨会", "复盘"), titles())
    }

    @Test
    fun mergeReachesBackToTheEarliestLineOfItsEvents() = runBlocking {
        val first = seed(1, t, "早上的话", "晨会")
        val second = seed(2, t + 120_000, "接着的话", "复盘")
        // The second event also holds a line said before the first event began.
        db.transcribe().insertLines(listOf(TranscriptLineEntity(id = 3, segmentId = 1, startAt = t + 100, endAt = t + 900, text = "开场的话", speakerTag = null, digestedAt = t)))
        db.memory().assignLines(listOf(3), second)
        val card = db.skills().save(SkillCardRow(
            skillId = "meeting", skillVersion = 1, skillName = "会议速记", icon = "meeting", date = Instant.ofEpochMilli(t).atZone(SKILL_ZONE).toLocalDate().toEpochDay(),
            entity = "开场", at = t + 100, endAt = t + 900, title = "开场", summary = "", fieldsJson = "[]", valuesJson = "{}", evidenceJson = "[3]", generatedAt = t, manual = false,
        ))
        val job = run(RedoRequest(eventIds = listOf(first, second), scope = RedoScope.Merge, llmPresetId = llm))
        assertEquals(RedoJobState.Done("合并完成", true), job.state)
        // The card on that line lies in the merged span, so its skill makes it again (here: none).
        assertEquals(0, db.openHelper.readableDatabase.query("SELECT COUNT(*) FROM skill_cards WHERE id = $card").use { it.moveToFirst(); it.getInt(0) })
    }

    @Test
    fun theNotificationsCancelActionStopsTheJob() = runBlocking {
        // Set before the receiver runs, so it acts on this service.
        AppGraph.redo = service
        val id = service.start(RedoRequest(eventIds = listOf(seed(1, t, "旧的原话", "旧事")), scope = RedoScope.DigestOnly, llmPresetId = llm))
        // The foreground notification for the queued job carries one action, whose saved intent is
        // delivered to the receiver by hand.
        val notification = RedoNotifications.foreground(context, service.job(id)).notification
        val cancel = shadowOf(notification.actions.single().actionIntent).savedIntent
        CancelRedoReceiver().onReceive(context, cancel)
        assertEquals(RedoJobState.Cancelled, service.job(id)!!.state)
        // Draining after the cancel must not run the cancelled job.
        service.drain {}
        // Nothing ran: the old event stays and no model was asked.
        assertEquals(listOf("旧事"), titles())
        assertTrue(paths.isEmpty())
        // The job's notification is gone once it is cancelled.
        assertTrue(context.getSystemService(NotificationManager::class.java).activeNotifications.isEmpty())
    }
}
