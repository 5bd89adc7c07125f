/*
 * Checks that the LLM usage card and the cloud ASR row, both fed by a Room-backed repository,
 * total the usage records for the chosen window. Rows are written straight through the memory and
 * transcribe DAOs before anything is composed. The test then waits for today's token total,
 * switches the card to 30 days, and reads the new total, the call count and the minutes.
 */
package app.garvimex.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.garvimex.data.CaptureDatabase
import app.garvimex.ui.composeHost
import app.garvimex.usage.RoomUsageRepository
import app.garvimex.usage.UsagePurpose
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The usage cards over the app's usage records: LLM tokens today, this week and 30 days; cloud ASR minutes. */
@RunWith(RobolectricTestRunner::class)
class UsageCardTest {
    /**
     * With order 0 this rule wraps the compose rule, so it is set up before it and torn down after
     * it.
     */
    @get:Rule(order = 0) val host = composeHost()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = CaptureDatabase.open(context, "usage-card.db")

    @After
    fun close() = db.close()

    @Test fun theCardSumsTheChosenWindow() {
        val today = LocalDate.now()
        runBlocking {
            // Today's row gives 300 + 20 = 320 tokens, the figure the default window shows.
            db.memory().addUsage(today.toString(), 300, 20, UsagePurpose.Digest)
            // Twelve days back, this row falls outside a one-week window but inside 30 days, where
            // the total becomes 300 + 20 + 600 + 80 = 1000 over 2 calls.
            db.memory().addUsage(today.minusDays(12).toString(), 600, 80, UsagePurpose.Ask)
            // The 90_000 reserved today shows as "今天 2 分". Adding the 60_000 from three days ago
            // gives 150_000, which shows as "近 30 天 3 分".
            db.transcribe().reserveAudio(today.toString(), 90_000, null)
            db.transcribe().reserveAudio(today.minusDays(3).toString(), 60_000, null)
        }
        val repository = RoomUsageRepository(db.memory(), db.transcribe(), context.getSharedPreferences("usage", Context.MODE_PRIVATE))
        compose.setContent {
            Column {
                LlmUsageCard(repository)
                AsrUsageRow(repository)
            }
        }
        // The repository loads asynchronously, so the test polls for up to 20 s until the first
        // total is composed.
        compose.waitUntil(20_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("320")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("输入 300 · 输出 20").assertExists()
        // Switching the window makes the card read all four token counts again.
        compose.onNodeWithText("30 天").performClick()
        compose.onNodeWithText("1000").assertExists()
        compose.onNodeWithText("  token · 2 次").assertExists()
        compose.onNodeWithText("今天 2 分 · 近 30 天 3 分", substring = true).assertExists()
    }
}
