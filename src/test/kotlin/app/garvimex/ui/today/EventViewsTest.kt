/*
 * Drives the event row, the event sheet and the part-of-day labels against FakeMemory, which
 * records each call as a string. The delete test pairs the swipeable row with UndoBar's host, so
 * the feedback bar and its undo button are on screen. It then checks that delete and restore reach
 * the memory in that order.
 */
package app.garvimex.ui.today

import androidx.compose.foundation.layout.Box
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.unit.dp
import app.garvimex.transcribe.TranscriptLine
import app.garvimex.ui.FakeMemory
import app.garvimex.ui.at
import app.garvimex.ui.composeHost
import app.garvimex.ui.event
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class EventViewsTest {
    /**
     * Order 0 sets this rule up before the compose rule and tears it down after it.
     */
    @get:Rule(order = 0) val host = composeHost()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test fun aDeletedEventCanBeUndone() {
        val memory = FakeMemory(listOf(event(1, "和小王吃饭", 12)))
        compose.setContent {
            val context = LocalContext.current
            Box {
                // Deleting goes through deleteEventWithFeedback, which is what puts "已删除这件事" and
                // its undo button into UndoBar.Host.
                SwipeEvent(memory.events.value[0], onStar = {}, onDelete = { deleteEventWithFeedback(memory, 1, context) }) {}
                UndoBar.Host(0.dp)
            }
        }
        // The row is found by its content description, which is the event title. Deletion is
        // triggered through its accessibility action rather than a swipe gesture.
        compose.onNodeWithContentDescription("和小王吃饭").performCustomAccessibilityActionWithLabel("删除")
        compose.onNodeWithText("已删除这件事").assertExists()
        compose.onNodeWithText("撤销").performClick()
        compose.runOnIdle { assertEquals(listOf("delete 1", "restore 1"), memory.calls) }
    }

    @Test fun theEventSheetShowsTheLinesAndStars() {
        val memory = FakeMemory(listOf(event(1, "周会", 10)))
        // Transcript lines are keyed by event id, so this line belongs to event 1.
        memory.lines.value = mapOf(1L to listOf(TranscriptLine(7, at(10, 1), at(10, 2), "下周三上线", null, segmentId = 3)))
        compose.setContent { EventSheet(memory.events.value[0], memory) {} }
        compose.onNodeWithText("下周三上线").assertExists()
        compose.onNodeWithText("标成重点").performClick()
        compose.onNodeWithText("取消重点").assertExists()
        // One tap flips the button label and sends exactly one star call, with true.
        compose.runOnIdle { assertEquals(listOf("star 1 true"), memory.calls) }
    }

    /**
     * Each hour is tested at minute 59. This shows the bands: 5 is 凌晨, 6–10 上午, 11–12 中午, 13–17 下午
     * and 18 晚上.
     */
    @Test fun partsOfTheDayFollowTheHour() {
        assertEquals(
            listOf("凌晨", "上午", "上午", "中午", "中午", "下午", "下午", "晚上"),
            listOf(5, 6, 10, 11, 12, 13, 17, 18).map { partOfDay(at(it, 59)) },
        )
    }
}
