/*
 * Runs settings pages inside MainActivity under GarvimexApp, with a local MockWebServer behind
 * every address the pages contact. Each test opens its page through ShellNav.openSettings and then
 * drives the real repositories through AppGraph. The model test adds a provider from a template,
 * fetches models, runs a test call and saves the provider. It then moves the provider up, turns
 * failover on and deletes the old provider. The other tests check a refused push address, a
 * refused transcription endpoint, and the backup keep count written to preferences. The server's
 * recorded paths let the model test check which endpoints were called.
 */
package app.garvimex.ui.settings

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.garvimex.AppGraph
import app.garvimex.GarvimexApp
import app.garvimex.MainActivity
import app.garvimex.backup.AndroidBackupRepository
import app.garvimex.backup.BackupConfig
import app.garvimex.digest.AndroidDigestSettings
import app.garvimex.transcribe.AndroidTranscribeSettings
import app.garvimex.ui.ShellNav
import app.garvimex.yuban.TestKeyStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Settings pages as MainActivity shows them under GarvimexApp, with this machine's server behind their hosts. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarvimexApp::class)
class SettingsPagesInAppTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Every request path is appended here on the server's threads. The lock keeps concurrent
     * appends from interleaving.
     */
    private val paths = mutableListOf<String>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                synchronized(paths) { paths += request.path.orEmpty() }
                // /v1/models lists one model, and /v1/chat/completions returns a stop reply whose
                // content is an object with ok and reply. Every other path gets a 404.
                return when (request.path) {
                    "/v1/models" -> MockResponse().setBody("""{"data":[{"id":"local-model"}]}""")
                    "/v1/chat/completions" -> MockResponse().setBody(
                        """{"choices":[{"message":{"content":"{\"ok\":true,\"reply\":\"你好\"}"},"finish_reason":"stop"}],"usage":{"prompt_tokens":3,"completion_tokens":2}}""",
                    )
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        start()
    }

    /** ShellNav outlives the activity: the next test's app starts on its first tab again. */
    @After
    fun stop() {
        server.shutdown()
        ShellNav.request.value = null
    }

    /** The text field showing [text], or its hint while empty. */
    private fun field(text: String): SemanticsNodeInteraction =
        compose.onNode(hasSetTextAction() and (hasText(text) or hasAnyDescendant(hasText(text)))).performScrollTo()

    /**
     * Polls for up to 20 seconds, because these pages wait on real network calls to the local
     * server.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** A provider added from a template at a local address: models fetched, tested and saved without a key; then ordered, failover on, the old one deleted. */
    @Test fun modelPageAddsALocalProviderFromATemplate() {
        // Installed before any key is read or written, as in the other key-handling tests.
        TestKeyStore.install()
        val settings = AppGraph.digestSettings as AndroidDigestSettings
        // Navigates the running activity straight to the Model settings page, without going
        // through the tab bar.
        ShellNav.openSettings(SettingsPage.Model)
        // Adding from the template fills the form with the template's addresses. The field calls
        // below find the fields by those texts.
        compose.onNodeWithText("+ DeepSeek").performScrollTo().performClick()
        val base = server.url("/v1").toString()
        // The base address is replaced with the local server. The balance address and balance
        // field path are cleared, so the saved provider carries neither.
        field("https://api.deepseek.com").performTextReplacement(base)
        field("https://api.deepseek.com/user/balance").performTextClearance()
        field("balance_infos.0.total_balance").performTextClearance()
        // Model fetching calls /v1/models, which lists only local-model.
        compose.onNodeWithText("拉取模型").performScrollTo().performClick()
        waitFor("local-model")
        compose.onNodeWithText("local-model").performScrollTo().performClick()
        compose.onNodeWithText("测试").performScrollTo().performClick()
        // The test call goes to /v1/chat/completions. The check on paths after saving confirms
        // that this path was reached.
        waitFor("连上了")
        compose.onNodeWithText("保存").performScrollTo().performClick()
        // The app starts with one provider, the row deleted further down, so a count of 2 means
        // the new provider has been saved.
        compose.waitUntil(20_000) { settings.providers.saved.value.size == 2 }
        val added = settings.providers.saved.value.last()
        // No key was typed, so hasKey must be false. templateId records which template the
        // provider came from.
        assertEquals(listOf("deepseek", base, "local-model", false), listOf(added.templateId, added.baseUrl, added.model, added.hasKey))
        assertTrue("/v1/chat/completions" in paths)

        // Moves the new provider up in the order. At the end it is the only provider left.
        compose.onNodeWithText("上移").performScrollTo().performClick()
        // Toggles the first toggleable node on the page. The final assertion expects failover to
        // be on.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        // Opens the template's default provider row, which is the one to delete.
        compose.onNodeWithText("deepseek-chat · https://api.deepseek.com").performScrollTo().performClick()
        compose.onNodeWithText("删除").performScrollTo().performClick()
        // Deleting needs a second, confirming tap.
        compose.onNodeWithText("确定删除？再点一次").performClick()
        // Waits for the deletion to settle before the saved list is read.
        compose.waitForIdle()
        assertEquals(listOf(added.id), settings.providers.saved.value.map { it.id })
        assertTrue(settings.failoverEnabled.value)
    }

    /** 保存并测试 with an address the store refuses shows why and keeps the sheet open. */
    @Test fun pushPageShowsAFailedSave() {
        // This test does not install TestKeyStore; the push flow here only saves a name and an
        // address.
        ShellNav.openSettings(SettingsPage.Push)
        compose.onNodeWithText("添加通道").performClick()
        compose.onNodeWithText("自定义接口").performScrollTo().performClick()
        field("例如：我的微信").performTextInput("我的接口")
        // Enters an http address on the local server. The store refuses it, and the page shows the
        // HTTPS message awaited below.
        field("HTTPS；局域网 / Tailscale 可用 HTTP").performTextInput(server.url("/in").toString())
        compose.onNodeWithText("保存并测试").performScrollTo().performClick()
        waitFor("公网接口必须使用 HTTPS；HTTP 仅限局域网或组网地址")
        // The sheet's title is still on screen, so the failed save did not close it.
        compose.onNodeWithText("添加推送通道").assertExists()
    }

    /** A custom endpoint that isn't http(s) is refused on the page, not thrown out of the click. */
    @Test fun transcriptPageShowsABadEndpoint() {
        ShellNav.openSettings(SettingsPage.Transcript)
        compose.onNodeWithText("自定义").performScrollTo().performClick()
        // An ftp scheme must be refused by the page's own check, before anything is stored.
        field("接口地址").performTextInput("ftp://bad")
        field("模型").performTextInput("whisper-1")
        compose.onNodeWithText("保存").performScrollTo().performClick()
        compose.onNodeWithText("请输入 http:// 或 https:// 开头的服务地址，不要包含密钥或查询参数").assertExists()
        // The endpoint is still empty, so the refused value never reached the settings.
        assertEquals("", (AppGraph.transcribeSettings as AndroidTranscribeSettings).customEndpoint)
    }

    /** The cloud's keep count is picked on the page; the backup's WebDAV address is this machine's server. */
    @Test fun backupPageSetsTheKeepCount() {
        TestKeyStore.install()
        val app = compose.activity.application as GarvimexApp
        // A real backup repository whose WebDAV base is the server's /dav/ path. It is set into
        // AppGraph before the page opens, so the page uses it.
        val backup = AndroidBackupRepository(app, app.database, BackupConfig(server.url("/dav/").toString()), AppGraph.diary)
        backup.saveCredentials("me@example.com", "app-pass")
        AppGraph.backup = backup
        ShellNav.openSettings(SettingsPage.Backup)
        compose.onNodeWithText("30 份").performScrollTo().performClick()
        assertEquals(30, backup.state.value.keep)
        // 7 is getInt's fallback for a missing key. Reading 30 shows the choice was written to the
        // backup preferences.
        assertEquals(30, app.getSharedPreferences("backup", Context.MODE_PRIVATE).getInt("keep", 7))
    }
}
