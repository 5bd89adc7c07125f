package app.garvimex.yuban

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import app.garvimex.ui.composeHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The YuBan workspace pages show the server's tasks, messages, mail and agents. */
@RunWith(RobolectricTestRunner::class)
class YuBanScreensTest {
    @get:Rule(order = 0) val host = composeHost()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val fake = FakeYuBan()

    @After fun stop() = fake.stop()

    private fun store(): YuBanStore {
        connectedSecure(fake)
        return YuBanStore(testContext).also { runBlocking { it.refreshNow() } }
    }

    // The looper is run between checks, not inside compose's own wait, so a state write posted there isn't lost.
    private fun waitForText(text: String) =
        idleUntil(60_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun tasksAreListedAndTheDetailShowsTheResult() {
        // The listed task already carries its result, so the sheet shows it before its own reload returns.
        fake.tasks[0].put("result", "已办好")
        val store = store()
        var opened by mutableStateOf<String?>(null)
        compose.setContent {
            YuBanTodoScreen(store) {}
            // A tap on a card sets the opened id; the gesture itself times its long press by the wall clock.
            opened?.let { TaskDetailSheet(store, it, false) { opened = null } }
        }
        compose.onNodeWithText("查快递").assertExists()
        opened = "t1"
        // The detail renders the task's result as rich text.
        waitForText("已办好")
    }

    @Test
    fun everyYuBanPageShowsItsContent() {
        val store = store()
        val secure = connectedSecure(fake)
        // The workspace tab refreshes the roster when it shows it.
        val agents = YuBanAgentStore(testContext, RealYuBanAgentsApi(YuBanApi(secure), secure)).also { runBlocking { it.refreshNow() } }
        var page by mutableIntStateOf(0)
        compose.setContent {
            when (page) {
                0 -> YuBanMessagesScreen(store) {}
                1 -> YuBanMailScreen(store) {}
                else -> AgentRosterScreen(agents, {}, {}, {})
            }
        }
        waitForText("周报好了")
        page = 1
        waitForText("明天开会")
        page = 2
        waitForText("运维")
    }
}
