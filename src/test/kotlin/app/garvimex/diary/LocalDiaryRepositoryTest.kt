package app.garvimex.diary

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.MemoryItemEntity
import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.digest.AndroidDigestSettings
import app.garvimex.digest.DigestRunner
import app.garvimex.digest.LlmClient
import app.garvimex.digest.RoomMemoryRepository
import app.garvimex.review.DailyReview
import app.garvimex.review.ReviewRepository
import app.garvimex.review.ReviewState
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalDiaryRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = CaptureDatabase.open(context, "diary.db")
    private val day = LocalDate.of(2025, 5, 6)
    private val nine = day.atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @After
    fun close() = db.close()

    @Test
    fun aDayExportsTimelineTodosNotesAndLinesAsMarkdown() = runBlocking {
        val memory = db.memory()
        val event = memory.insertEvent(
            MemoryEventEntity(startAt = nine, endAt = nine + 30 * 60_000L, scene = "工作", title = "周会", summary = "排期",
                pointsJson = "[\"定下周五上线\"]", peopleJson = "[\"小王\"]", place = null, emotion = null, intensity = null,
                important = false, createdAt = nine, model = "m"),
        )
        memory.insertItems(listOf(
            MemoryItemEntity(eventId = event, category = "待办", kind = null, content = "发周报", dueText = null, dueAt = null,
                who = null, lineId = null, status = "Done", createdAt = nine, doneAt = nine + 60_000L),
            MemoryItemEntity(eventId = event, category = "灵感", kind = null, content = "用看板", dueText = null, dueAt = null,
                who = null, lineId = null, status = "Pending", createdAt = nine),
        ))
        db.capture().segment(SegmentEntity(1, nine, nine + 30_000, "mic", "seg.m4a", 5, status = "Done"))
        db.transcribe().insertLines(listOf(TranscriptLineEntity(segmentId = 1, startAt = nine, endAt = nine + 1_000,
            text = "开会了", speakerTag = null, eventId = event)))
        val runner = DigestRunner(context, memory, LlmClient(), AndroidDigestSettings(context, LlmClient()), { "" }, { false })
        val reviews = object : ReviewRepository {
            override val state = MutableStateFlow(ReviewState(false, null, 22 * 60, false))
            override fun daily(date: LocalDate) = flowOf<DailyReview?>(null)
            override fun recent() = emptyFlow<List<DailyReview>>()
            override fun hasMaterial(date: LocalDate) = flowOf(true)
            override fun windowText(date: LocalDate) = ""
            override fun generateNow(date: LocalDate) = Unit
            override fun setDailyAt(minutes: Int) = Unit
            override fun setPushEnabled(enabled: Boolean) = Unit
        }
        val diary = LocalDiaryRepository(context, RoomMemoryRepository(memory, runner, {}, CoroutineScope(Dispatchers.IO)), reviews, memory)

        val text = diary.markdown(day, day.plusDays(1), includeLines = true)

        assertTrue(text, text.startsWith("# 5月6日 星期二\n\n## 时间线\n### "))
        assertTrue(text, text.contains(" 周会（工作）\n排期\n- 定下周五上线\n人物：小王"))
        assertTrue(text, text.contains("## 待办\n**当天完成**\n- [x] 发周报"))
        assertTrue(text, text.contains("## 灵感\n- 用看板"))
        assertTrue(text, text.contains("某人**：开会了"))
        // The empty next day gets no heading.
        assertEquals(1, Regex("^# ", RegexOption.MULTILINE).findAll(text).count())
    }
}
