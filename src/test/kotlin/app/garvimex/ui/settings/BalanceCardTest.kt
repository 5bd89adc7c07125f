/*
 * Checks BalanceCard against a provider saved through the real AndroidDigestSettings, with its
 * balance address on a local MockWebServer. LlmBalanceChecker uses a threshold of 10. A first
 * reply of 8.5 must show the low-balance warning and send the provider's key as a bearer token. A
 * refreshed reply of 30 must clear the warning. Each reply is queued before the action that
 * requests it, because MockWebServer answers requests in queue order.
 */
package app.garvimex.ui.settings

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.garvimex.digest.AndroidDigestSettings
import app.garvimex.digest.LlmClient
import app.garvimex.ui.composeHost
import app.garvimex.usage.LlmBalanceChecker
import app.garvimex.yuban.TestKeyStore
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Model page's balance card: a query address on this machine, refresh, and the reminder line. */
@RunWith(RobolectricTestRunner::class)
class BalanceCardTest {
    @get:Rule(order = 0) val host = composeHost()
    @get:Rule(order = 1) val compose = createComposeRule()
    /**
     * The server is started at construction, so its URLs exist when the provider is saved. It is
     * shut down in stop after each test.
     */
    private val server = MockWebServer().apply { start() }

    @After
    fun stop() = server.shutdown()

    @Test fun refreshShowsTheBalanceAndALowOneWarns() {
        // The key store is installed before the settings are built, since saveNow is given the key
        // "sk-test".
        TestKeyStore.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val settings = AndroidDigestSettings(context, LlmClient())
        val providers = settings.providers
        // The last two arguments are the balance URL and the field name "total". The card reads
        // that field from the replies queued below.
        val id = providers.saveNow(null, null, "自建", server.url("/v1").toString(), "m", "sk-test", server.url("/balance").toString(), "total")
        providers.activate(id)
        // The callback ignores both of its arguments.
        val checker = LlmBalanceChecker(context.getSharedPreferences("llm-balance", Context.MODE_PRIVATE), providers, { _, _ -> })
        checker.setThreshold(10.0)
        // 8.5 is below the threshold of 10, so the warning must appear.
        server.enqueue(MockResponse().setBody("""{"total":"8.5"}"""))
        compose.setContent { BalanceCard(checker, settings) }
        // The balance is fetched asynchronously, so the test polls the semantics tree for up to 5
        // seconds instead of asserting at once.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("余额不多了，用完后整理会失败，请及时充值")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("低于 ¥10 时提醒").assertExists()
        // takeRequest returns the first request the server received, which is the balance query
        // the card made on opening.
        assertEquals("Bearer sk-test", server.takeRequest().getHeader("Authorization"))
        // 30 is not below 10, so after the refresh the warning must disappear.
        server.enqueue(MockResponse().setBody("""{"total":"30"}"""))
        compose.onNodeWithText("刷新").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("余额不多了，用完后整理会失败，请及时充值")).fetchSemanticsNodes().isEmpty() }
    }
}
