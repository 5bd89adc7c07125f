/*
 * Renders the report copy actions for a daily review with two sections. The test enters selection
 * mode, unticks the generation time and the first section, and copies the rest. The clipboard must
 * then hold only the blocks that are still ticked, in their original order.
 */
package app.garvimex.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import app.garvimex.review.DailyReview
import app.garvimex.review.ReviewSection
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportCopyTest {
    @get:Rule(order = 0) val host = composeHost()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test fun copiesOnlyTheTickedBlocksInOrder() {
        val review = DailyReview(
            LocalDate.of(2024, 5, 1), "",
            listOf(ReviewSection("要紧的", listOf("交方案"), emptyList()), ReviewSection("待办", listOf("买票"), emptyList())), 0L,
        )
        compose.setContent { ReportCopyActions({ dailyReviewCopyBlocks(review) }) { dailyReviewCopyText(review) } }
        compose.onNodeWithText("选择部分内容").performClick()
        compose.onNodeWithText("生成时间").performClick()
        // Blocks start ticked, so clicking 生成时间 and 要紧的 removes them from the copy.
        compose.onNodeWithText("要紧的").performClick()
        // The button is scrolled into view before it is clicked.
        compose.onNodeWithText("复制所选内容").performScrollTo().performClick()
        val clip = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!
        // What remains is the dated title, then a blank line, then the 待办 heading with its bullet
        // item.
        assertEquals("2024-05-01 · 日报\n\n待办\n· 买票", clip.primaryClip!!.getItemAt(0).text)
    }
}
