/*
 * Shows ReviewPage over an in-memory ReviewRepository whose state holds a daily time and a shown
 * message. generateNow records the date it was asked for and switches the state to generating with
 * a stage text. The test checks that the page renders the starting state and calls generateNow
 * once for today. It also checks that a tap on the stage text that replaced the button does not
 * start a second run.
 */
package app.garvimex.ui.settings

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import app.garvimex.review.DailyReview
import app.garvimex.review.ReviewRepository
import app.garvimex.review.ReviewState
import app.garvimex.ui.composeHost
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReviewPageTest {
    @get:Rule(order = 0) val host = composeHost()
    @get:Rule(order = 1) val compose = createComposeRule()

    private class Repo : ReviewRepository {
        // The third value is minutes after midnight: 21 * 60 + 30 = 1290, which the page must show
        // as 21:30. The second value is the message expected on screen.
        override val state = MutableStateFlow(ReviewState(false, "昨天没生成成功", 21 * 60 + 30, true))
        // Holds each date passed to generateNow, in call order, so repeated calls would show up as
        // duplicates.
        val asked = mutableListOf<LocalDate>()
        override fun daily(date: LocalDate): Flow<DailyReview?> = flowOf(null)
        override fun recent(): Flow<List<DailyReview>> = flowOf(emptyList())
        override fun hasMaterial(date: LocalDate) = flowOf(true)
        override fun windowText(date: LocalDate) = ""
        // Changing state here recomposes the page, replacing the generate button's text with the
        // stage text.
        override fun generateNow(date: LocalDate) {
            asked += date
            state.value = state.value.copy(generating = true, stage = "正在读今天的原话…")
        }
        override fun setDailyAt(minutes: Int) {}
        override fun setPushEnabled(enabled: Boolean) {}
    }

    @Test fun showsItsStateAndGeneratesTodayOnce() {
        val repo = Repo()
        compose.setContent { ReviewPage(repo, 0.dp) }
        compose.onNodeWithText("21:30").assertExists()
        compose.onNodeWithText("昨天没生成成功").assertExists()
        compose.onNodeWithText("现在生成今天的回顾").performClick()
        // The second tap lands on the stage text. The assertion below requires that this tap did
        // not add another date.
        compose.onNodeWithText("正在读今天的原话…").performClick()
        assertEquals(listOf(LocalDate.now()), repo.asked)
    }
}
