package app.garvimex.ui.today

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import app.garvimex.AppGraph
import app.garvimex.GarvimexApp
import app.garvimex.MainActivity
import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.digest.AndroidDigestSettings
import app.garvimex.transcribe.AndroidTranscribeSettings
import app.garvimex.transcribe.TranscribeSource
import app.garvimex.transcribe.local.LocalModels
import app.garvimex.transcribe.local.ModelVerification
import app.garvimex.ui.ShellNav
import app.garvimex.yuban.TestKeyStore
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** 今天 as MainActivity shows it under GarvimexApp: the select mode's range chip and a redo's undo. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarvimexApp::class, qualifiers = "w400dp-h2000dp")
class TodayInAppTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<GarvimexApp>()
    private val server = MockWebServer().apply { start() }

    @After
    fun stop() {
        app.scope.cancel()
        ShellNav.request.value = null
        server.shutdown()
    }

    /** An event of today at [hour], with its recorded minute and line. */
    private fun event(id: Long, hour: Int, title: String) = runBlocking {
        val at = LocalDate.now().atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val audio = File(app.filesDir, "seg-$id.ogg").apply { writeBytes(ByteArray(64)) }
        app.database.capture().segment(SegmentEntity(id = id, startAt = at, endAt = at + 60_000, sourceId = "mic", path = audio.path, sizeBytes = 64, status = "Done"))
        app.database.transcribe().insertLines(listOf(TranscriptLineEntity(id = id, segmentId = id, startAt = at + 1_000, endAt = at + 5_000, text = "$title 的原话", speakerTag = null, digestedAt = at)))
        val event = app.database.memory().insertEvent(MemoryEventEntity(
            startAt = at + 1_000, endAt = at + 5_000, scene = "工作", title = title, summary = "", pointsJson = "[]",
            peopleJson = "[]", place = null, emotion = null, intensity = null, important = false, createdAt = at, model = "m-0",
        ))
        app.database.memory().assignLines(listOf(id), event)
    }

    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun selectFrom(title: String) {
        compose.onNode(hasText("今天") and hasAnyAncestor(hasTestTag("yuban-tab-bar"))).performClick()
        waitFor(title)
        compose.onNodeWithText(title).performTouchInput { longClick() }
        waitFor("已选 1 件")
    }

    /** Long-pressing the newest of three rows, all in view, offers the chip by the oldest; it selects the range. */
    @Test fun theRangeChipSelectsDownToTheLastVisibleRow() {
        event(1, 9, "早会")
        event(2, 10, "写周报")
        event(3, 11, "午饭前对账")
        selectFrom("午饭前对账")
        waitFor("↓ 选到这儿")
        compose.onNodeWithText("↓ 选到这儿").performClick()
        waitFor("已选 3 件")
    }

    /** The model redoes the event; once its record changes again, the undo is refused and the sheet says why. */
    @Test fun aRefusedUndoOfARedoSaysWhy() {
        TestKeyStore.install()
        // The model makes one event of the redone line, and no suggested questions for 问问.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val content = if ("questions" in request.body.readUtf8()) JSONObject().put("questions", JSONArray())
                else JSONObject().put("events", JSONArray().put(JSONObject().put("from", 1).put("to", 1).put("title", "重新整理的事").put("scene", "工作")))
                return MockResponse().setBody(JSONObject().put("choices", JSONArray().put(
                    JSONObject().put("message", JSONObject().put("content", content.toString())).put("finish_reason", "stop"),
                )).toString())
            }
        }
        val settings = AppGraph.digestSettings as AndroidDigestSettings
        runBlocking { settings.providers.activate(settings.providers.save(null, null, "本机", server.url("/v1").toString(), "m-1", "sk-llm", "", "")) }
        event(1, 9, "旧事")
        selectFrom("旧事")
        compose.onNodeWithText("重做").performClick()
        // The sheet lists the model once the redo service has read the new provider, then shows its estimate.
        waitFor("本机")
        waitFor("做完可以撤销", substring = true)
        compose.onNodeWithText("开始").performClick()
        waitFor("做好了")
        app.database.openHelper.writableDatabase.execSQL("UPDATE memory_events SET title = '后来改过' WHERE deleted = 0")
        compose.onNodeWithText("撤销重做").performClick()
        waitFor("记录在重做后又有变化，无法安全撤销")
    }

    /** 上手清单 with the speaker model downloaded for local transcription and its switch off: 打开 finishes that step. */
    @Test fun turningOnSpeakersFromTheChecklistFinishesItsStep() {
        val speakers = LocalModels.directory(app, LocalModels.speakers).apply { mkdirs() }
        File(speakers, LocalModels.speakers.modelName).writeBytes(ByteArray(0))
        ModelVerification.record(speakers, LocalModels.speakers)
        (AppGraph.transcribeSettings as AndroidTranscribeSettings).setSource(TranscribeSource.Local)
        // A download step's note makes the checklist look at the models again, as after a download.
        app.getSharedPreferences("local-asr", Context.MODE_PRIVATE).edit()
            .putBoolean("speakers-enabled", false).putString("download-Speakers", "完成").commit()
        compose.onNode(hasText("今天") and hasAnyAncestor(hasTestTag("yuban-tab-bar"))).performClick()
        waitFor("模型已下载，但开关没打开")
        compose.onNodeWithText("打开").performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("模型已下载，但开关没打开")).fetchSemanticsNodes().isEmpty() }
    }
}
