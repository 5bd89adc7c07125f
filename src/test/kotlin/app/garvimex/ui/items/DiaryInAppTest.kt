/*
 * Runs MainActivity under the real GarvimexApp on a 400×1600 dp screen and walks the 事项 tab to its
 * diary and things pages. Data goes in through the app's database and AppGraph.things. The screens
 * load asynchronously, so they are polled by text with waitUntil. After each test the app scope is
 * cancelled and ShellNav.request is cleared, because both belong to app-wide objects rather than
 * the test instance.
 */
package app.garvimex.ui.items

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.garvimex.AppGraph
import app.garvimex.GarvimexApp
import app.garvimex.MainActivity
import app.garvimex.data.MemoryEventEntity
import app.garvimex.things.ThingAction
import app.garvimex.things.ThingDraft
import app.garvimex.things.ThingOrigin
import app.garvimex.ui.ShellNav
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** 事项 → 日记 and 事项 → 物品 as MainActivity shows them under GarvimexApp. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarvimexApp::class, qualifiers = "w400dp-h1600dp")
class DiaryInAppTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<GarvimexApp>()

    @After
    fun stop() {
        app.scope.cancel()
        ShellNav.request.value = null
    }

    /**
     * Polls for up to 60 s until any node carries exactly this text.
     */
    private fun waitFor(text: String) = compose.waitUntil(60_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** A past day (a week back, one ‹ away) with an event and no review offers 生成回顾 rather than a stage that nothing runs. */
    @Test fun aPastDayWithoutAReviewOffersToGenerateOne() {
        // Noon one week ago, in epoch milliseconds.
        val at = LocalDate.now().minusWeeks(1).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // insertEvent suspends, so the insert blocks here until the row is stored, before any UI
        // is driven.
        runBlocking {
            app.database.memory().insertEvent(MemoryEventEntity(
                startAt = at, endAt = at + 60_000, scene = "生活", title = "和小王吃饭", summary = "", pointsJson = "[]",
                peopleJson = "[]", place = null, emotion = null, intensity = null, important = false, createdAt = at, model = "m-0",
            ))
        }
        // The match is restricted to the node tagged yuban-tab-bar, so another 事项 text on screen
        // cannot be clicked instead.
        compose.onNode(hasText("事项") and hasAnyAncestor(hasTestTag("yuban-tab-bar"))).performClick()
        compose.onNodeWithText("日记").performClick()
        // A single ‹ moves to the day a week back where the event was stored.
        compose.onNodeWithText("‹").performClick()
        waitFor("生成回顾")
    }

    /** A thing renamed in its sheet: the sheet then holds the new name, so 改名 is no longer offered. */
    @Test fun aRenameInAThingsSheetShowsThere() {
        // Stores one placed thing, entered as typed text, before the things page is opened.
        AppGraph.things.add(listOf(ThingDraft("雨伞", ThingAction.Placed, "门口", null)), ThingOrigin.Typed, "雨伞放门口")
        compose.onNode(hasText("事项") and hasAnyAncestor(hasTestTag("yuban-tab-bar"))).performClick()
        compose.onNodeWithText("物品").performClick()
        waitFor("雨伞")
        compose.onNodeWithText("雨伞").performClick()
        // The name field is the editable node whose text is still the old name.
        compose.onNode(hasSetTextAction() and hasText("雨伞")).performTextReplacement("长柄伞")
        compose.onNodeWithText("改名").performClick()
        // Waits up to 20 s until no 改名 node remains.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("改名")).fetchSemanticsNodes().isEmpty() }
    }
}
