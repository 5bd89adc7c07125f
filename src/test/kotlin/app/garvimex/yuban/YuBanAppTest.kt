package app.garvimex.yuban

import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import app.garvimex.GarvimexApp
import app.garvimex.MainActivity
import java.time.Instant
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The 煜办 tab as a user reaches it: MainActivity under GarvimexApp, connected on its settings page to a server here. */
@RunWith(RobolectricTestRunner::class)
// A taller screen, so each page's rows are laid out clear of the tab bar without scrolling.
@Config(application = GarvimexApp::class, qualifiers = "w360dp-h800dp")
class YuBanAppTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val fake = FakeYuBan()

    @After fun stop() = fake.stop()

    // Runs the looper and compose's clock, where the pages' effects resume, until [done] holds.
    private fun settle(done: () -> Boolean) = idleUntil(20_000) { compose.mainClock.advanceTimeByFrame(); done() }

    private fun called(prefix: String, vararg parts: String) = fake.calls.any { call -> call.startsWith(prefix) && parts.all { it in call } }

    private fun waitFor(text: String) = settle { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    // A section is chosen through its click action, whatever size the section bar has.
    private fun section(name: String) =
        compose.onNode(hasText(name) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

    /** Opens the 煜办 tab and connects on its settings page; [more] then fills the rest of that page. */
    private fun connect(more: () -> Unit = {}) {
        TestKeyStore.install()
        compose.onNodeWithText("煜办").performClick()
        compose.onNode(hasText("设置") and !hasAnyAncestor(hasTestTag("yuban-tab-bar"))).performClick()
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement(fake.url)
        fields[1].performTextReplacement(FakeYuBan.TOKEN)
        compose.onNodeWithText("保存并测试").performClick()
        waitFor("服务在线")
        more()
        compose.onNodeWithText("‹ 返回").performScrollTo().performClick()
    }

    @Test
    fun chatHistoryLoadsOnceConnectedAndAnOpenCodeLinkOpensThroughTheMeasuredProxyWithItsLogin() {
        fake.messages += JSONObject().put("id", "h1").put("role", "assistant").put("text", "http://box.lan:49374/s/1").put("createdAt", 1_700_000_000_000L)
        val gone = MockWebServer().also { it.start() }.let { s -> s.url("/").toString().also { s.shutdown() } }
        connect {
            // Auto (the default mode) measures the two proxies on saving: the first answers, the second is gone.
            val fields = compose.onAllNodes(hasSetTextAction())
            fields[2].performTextReplacement(fake.url + "oc/")
            fields[3].performTextReplacement(gone)
            fields[5].performTextReplacement("pw")
            compose.onNodeWithText("保存代理").performScrollTo().performClick()
            settle { called("GET /oc/") && compose.onAllNodesWithText("保存代理").fetchSemanticsNodes().isNotEmpty() }
        }
        section("对话")
        waitFor("box.lan")
        compose.onNodeWithText("http://box.lan:49374/s/1").performClick()

        // The in-app page loads the link through the measured proxy and answers that proxy's login.
        settle { ShadowDialog.getLatestDialog()?.window?.decorView?.let(::findWebView) != null }
        val web = findWebView(ShadowDialog.getLatestDialog().window!!.decorView)!!
        settle { shadowOf(web).lastLoadedUrl != null }
        assertEquals(fake.url + "oc/s/1", shadowOf(web).lastLoadedUrl)
        var login: Pair<String, String>? = null
        val handler = object : HttpAuthHandler() {
            override fun proceed(username: String, password: String) { login = username to password }
        }
        shadowOf(web).webViewClient.onReceivedHttpAuthRequest(web, handler, fake.server.hostName, "OpenCode")
        assertEquals("yuban" to "pw", login)
    }

    @Test
    fun theRemindersPageListsATaskReminderAndAMailThreadKeepsTheListedAttachment() {
        fake.tasks += FakeYuBan.task("t3", "交房租", "scheduled").put("reminderAt", Instant.now().plusSeconds(3600).toString())
        connect()
        section("提醒")
        waitFor("交房租")
        // 完成 pauses the task, and the page shows the store's notice.
        compose.onNodeWithText("完成").performClick()
        waitFor("已暂停")

        section("邮件")
        waitFor("明天开会")
        // The thread the sheet loads reads differently from the list, so its arrival can be seen.
        fake.mail[0].put("body", "改到十一点")
        compose.onNodeWithText("明天开会").performClick()
        waitFor("改到十一点")
        compose.onNodeWithText("议程.pdf", substring = true).assertExists()
        compose.onNodeWithText("另存").assertExists()
    }

    @Test
    fun aMailBodyWithAHeaderAndACodeBlockShowsBothInFull() {
        connect()
        section("邮件")
        waitFor("明天开会")
        fake.mail[0].put("body", "<html><body><pre>fix_bug.sh\nmake all</pre><header>周会通知</header><p>改到十一点</p></body></html>")
        compose.onNodeWithText("明天开会").performClick()
        waitFor("改到十一点")
        compose.onNodeWithText("周会通知", substring = true).assertExists()
        compose.onNodeWithText("fix_bug.sh\nmake all").assertExists()
    }

    @Test
    fun anApprovalShowsItsResultAndAnAgentPausedInItsDetailCanBeResumedThere() {
        connect()
        section("智能体")
        waitFor("删除旧构建")
        compose.onNodeWithText("批准").performScrollTo().performClick()
        waitFor("已批准，执行中")
        waitFor("已批准，等待执行结果")
        compose.onNodeWithText("批准").assertDoesNotExist()

        compose.onNodeWithText("查看人设、工作区与审计").performScrollTo().performClick()
        waitFor("暂停该 Agent")
        compose.onNodeWithText("暂停该 Agent").performClick()
        waitFor("已暂停 运维")
        // The open detail takes the paused summary the server returned, so a tap once the roster has reloaded sends its version.
        waitFor("恢复该 Agent")
        settle { called("PATCH /api/agents/ops", "\"status\":\"active\"", "\"version\":2").also { if (!it) compose.onNodeWithText("恢复该 Agent").performClick() } }
    }

    @Test
    fun aTaskPausedInItsSheetShowsTheNoticeOnThePage() {
        fake.nextTaskStatus = "running"
        connect()
        waitFor("写周报")
        compose.onNodeWithText("写周报").performClick()
        settle { compose.onAllNodes(hasText("暂停") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("暂停") and hasClickAction()).performClick()
        waitFor("已暂停")
        // The snackbar runs out here, so no delay of it is left pending on the test's main dispatcher for the next test.
        compose.mainClock.advanceTimeBy(6_000)
    }

    /** The sheet 提醒 opens shows the store's notice itself, and then follows its task to the paused state. */
    @Test
    fun aTaskPausedInItsSheetFromTheRemindersPageShowsTheNoticeAndThenOffersResume() {
        fake.tasks += FakeYuBan.task("t3", "交房租", "running").put("reminderAt", Instant.now().plusSeconds(3600).toString())
        fake.nextTaskStatus = "running"
        connect()
        section("提醒")
        waitFor("交房租")
        compose.onNodeWithText("交房租").performClick()
        settle { compose.onAllNodes(hasText("暂停") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("暂停") and hasClickAction()).performClick()
        waitFor("已暂停")
        settle { compose.onAllNodes(hasText("继续") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.mainClock.advanceTimeBy(6_000)
    }

    @Test
    fun aMessageToAFinishedTaskOpensALinkedTask() {
        connect()
        waitFor("写周报")
        compose.onNodeWithText("写周报").performClick()
        waitFor("已办好")
        compose.onNode(hasSetTextAction()).performTextReplacement("再附上图表")
        compose.onNodeWithText("发送").performClick()
        settle { called("POST /api/agent/tasks ", "补充：写周报", "再附上图表") }
        compose.mainClock.advanceTimeBy(6_000)
    }

    @Test
    fun aNoticeOrAMessageWithAnApprovalOpensItsCardOnTheAgentsPage() {
        connect()
        waitFor("写周报")
        // Listed after the first load, so the next load posts its notice.
        fake.notifications += JSONObject().put("id", "n2").put("title", "待你批准").put("body", "构建要删").put("read", false)
            .put("approvalId", "act_1").put("agentId", "ops").put("taskId", "t9")
        connect()
        val notices = shadowOf(testContext.getSystemService(NotificationManager::class.java))
        settle { notices.allNotifications.isNotEmpty() }
        val tapped = shadowOf(notices.allNotifications.single().contentIntent).savedIntent
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, tapped) }
        waitFor("删除旧构建")

        section("消息")
        compose.onNodeWithText("删除旧构建").assertDoesNotExist()
        compose.onNodeWithText("待你批准").performClick()
        waitFor("删除旧构建")
        compose.onNodeWithText("批准").assertExists()
    }

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
