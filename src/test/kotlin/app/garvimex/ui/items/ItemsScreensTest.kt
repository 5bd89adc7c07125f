/*
 * Composes ItemsScreens on its own, with fakes put into AppGraph before each test: FakeMemory for
 * events and items, and FakeDigestSettings so that a key exists. Some tests also install a
 * recurrence or diary repository. Each test clicks through by visible text and then checks what
 * reached the fakes, mostly through FakeMemory.calls, whose strings record writes in order.
 */
package app.garvimex.ui.items

import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import app.garvimex.AppGraph
import app.garvimex.diary.DiaryRepository
import app.garvimex.digest.ItemStatus
import app.garvimex.recurrence.OccurrenceState
import app.garvimex.recurrence.RecurrenceEnd
import app.garvimex.recurrence.RecurrenceOccurrence
import app.garvimex.recurrence.RecurrenceRepository
import app.garvimex.recurrence.RecurrenceRule
import app.garvimex.recurrence.RecurrenceSummary
import app.garvimex.recurrence.RecurrenceType
import app.garvimex.ui.FakeDigestSettings
import app.garvimex.ui.FakeMemory
import app.garvimex.ui.composeHost
import app.garvimex.ui.event
import app.garvimex.ui.item
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ItemsScreensTest {
    @get:Rule(order = 0) val host = composeHost()
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * One event at noon today; item 1 is accepted and item 2 is pending, and these ids appear in
     * the expected call strings.
     */
    private val memory = FakeMemory(
        events = listOf(event(1, "和小王吃饭", 12)),
        items = listOf(item(1, "交房租", ItemStatus.Accepted), item(2, "回电话给妈妈", ItemStatus.Pending)),
    )

    /**
     * Only save keeps anything, appending to rules; week and summaries stay empty, so the saved
     * rule shows up only in its summary line.
     */
    private class Rules : RecurrenceRepository {
        override val rules = MutableStateFlow<List<RecurrenceRule>>(emptyList())
        override fun week(from: LocalDate, days: Int): Flow<List<RecurrenceOccurrence>> = flowOf(emptyList())
        override fun summaries(from: LocalDate): Flow<List<RecurrenceSummary>> = flowOf(emptyList())
        override suspend fun pruneExpired(today: LocalDate) = 0
        override fun save(rule: RecurrenceRule) { rules.value = rules.value + rule }
        override fun delete(id: Long) {}
        override fun setEnabled(id: Long, enabled: Boolean) {}
        override fun setOccurrence(ruleId: Long, date: LocalDate, state: OccurrenceState?) {}
        override fun scheduleReminders() {}
    }

    /**
     * AppGraph is global, so the fakes are put in before each composition.
     */
    @Before fun graph() {
        AppGraph.memory = memory
        AppGraph.digestSettings = FakeDigestSettings()
    }

    @Test fun todosAreDoneAndPendingOnesKept() {
        compose.setContent { ItemsScreens(0.dp) }
        compose.onNodeWithText("交房租").assertExists()
        // Only item 1 is accepted, so a single 完成 control is present, and clicking it records
        // "status 1 Done".
        compose.onNodeWithContentDescription("完成").performClick()
        compose.onNodeWithText("待确认").performClick()
        compose.onNodeWithText("回电话给妈妈").assertExists()
        // Keeping the pending item accepts it: "status 2 Accepted".
        compose.onNodeWithText("留下").performClick()
        compose.runOnIdle { assertEquals(listOf("status 1 Done", "status 2 Accepted"), memory.calls) }
    }

    @Test fun anItemIsEditedInItsSheet() {
        compose.setContent { ItemsScreens(0.dp) }
        compose.onNodeWithText("交房租").performClick()
        // The item sheet has a single editable field, the content.
        compose.onNode(hasSetTextAction()).performTextReplacement("交房租和水费")
        compose.onNodeWithText("保存").performClick()
        compose.runOnIdle { assertEquals(listOf("update 1 交房租和水费"), memory.calls) }
    }

    @Test fun theAppointmentLeadIsChosen() {
        compose.setContent { ItemsScreens(0.dp) }
        compose.onNodeWithText("约定提醒").performClick()
        compose.onNodeWithText("15 分钟").performClick()
        // The chosen lead goes straight into the fake's appointmentReminders value.
        compose.runOnIdle { assertEquals(15, memory.appointmentReminders.value.leadMinutes) }
    }

    @Test fun aRecurringRuleIsMadeFromTheWeekTab() {
        val rules = Rules()
        AppGraph.recurrence = rules
        compose.setContent { ItemsScreens(0.dp) }
        compose.onNodeWithText("本周常规").performClick()
        compose.onNodeWithText("还没有往复任务。点“管理规则”，可以选每天、工作日、每周一三五或每月 1 号。").assertExists()
        compose.onNodeWithText("管理规则").performClick()
        compose.onNodeWithText("新建规则").performClick()
        // The first editable field in the rule form is the title.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("吃药")
        compose.onNodeWithText("每周指定几天").performClick()
        // All seven days start ticked, so clicking 三 removes day 3 and leaves {1, 2, 4, 5, 6, 7}.
        compose.onNodeWithText("三").performClick()
        // The count end starts at 10, as asserted below.
        compose.onNodeWithText("共 N 次").performClick()
        compose.onNodeWithText("保存").performClick()
        compose.runOnIdle {
            val saved = rules.rules.value.single()
            assertEquals("吃药", saved.title)
            assertEquals(RecurrenceType.Weekly, saved.type)
            assertEquals((1..7).toSet() - 3, saved.weekdays)
            assertEquals(RecurrenceEnd.Count to 10, saved.end to saved.maxCount)
        }
        // The summary names the six remaining days, the 09:00 time and the 10-run limit.
        compose.onNodeWithText("每周一二四五六日 09:00 · 共 10 次").assertExists()
    }

    @Test fun theDayDiaryShowsTheDayAndExportsAWeek() {
        val asked = mutableListOf<Pair<LocalDate, LocalDate>>()
        // Records each requested range and returns empty markdown; exportFile throws, so the test
        // relies on markdown being called.
        AppGraph.diary = object : DiaryRepository {
            override suspend fun markdown(from: LocalDate, to: LocalDate, includeLines: Boolean): String {
                asked += from to to
                return ""
            }
            override suspend fun exportFile(from: LocalDate, to: LocalDate, includeLines: Boolean): Uri = error("nothing to export")
            override val cloudSync = MutableStateFlow(false)
            override fun setCloudSync(enabled: Boolean) {}
        }
        compose.setContent { ItemsScreens(0.dp) }
        compose.onNodeWithText("日记").performClick()
        compose.onNodeWithText("和小王吃饭").assertExists()
        compose.onNodeWithText("导出日记").performClick()
        compose.onNodeWithText("这一周").performClick()
        // Clicks the first node whose text is exactly 导出, not the longer 导出日记 label.
        compose.onAllNodesWithText("导出").onFirst().performClick()
        compose.waitUntil { asked.isNotEmpty() }
        val today = LocalDate.now()
        val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        // The week runs from Monday to Sunday but stops at today; on a Wednesday, for example, the
        // range is that Monday to the Wednesday two days later.
        assertEquals(listOf(monday to minOf(monday.plusDays(6), today)), asked)
    }
}
