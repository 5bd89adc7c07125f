package app.garvimex.usage

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import app.garvimex.AppGraph
import app.garvimex.GarvimexApp
import app.garvimex.digest.AndroidLlmProviders
import app.garvimex.yuban.TestKeyStore
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The low-balance notice as the app wires it: once when the balance falls below the line, again after it recovers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarvimexApp::class)
class LowBalanceTest {
    private val app = ApplicationProvider.getApplicationContext<GarvimexApp>()
    private var total = "0"
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.getHeader("Authorization") != "Bearer sk-test") MockResponse().setResponseCode(401)
                else MockResponse().setBody("""{"total":"$total"}""")
        }
        start()
    }

    @After
    fun stop() = server.shutdown()

    /** The one balance notice on screen, as (title, text), after a refresh at [balance]. */
    private fun noticeAt(balance: String): List<Pair<String?, String>> = runBlocking {
        total = balance
        AppGraph.llmBalance.refresh(force = true)
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString("android.title") to it.extras.getCharSequence("android.text").toString() }
    }

    @Test
    fun fallingBelowTheLineNotifiesOnceUntilTheBalanceRecovers() {
        TestKeyStore.install()
        val providers = AppGraph.llmProviders as AndroidLlmProviders
        val id = providers.saveNow(null, null, "自建", server.url("/v1").toString(), "m", "sk-test", server.url("/balance").toString(), "total")
        providers.activate(id)
        AppGraph.llmBalance.setThreshold(10.0)

        val low = "整理模型余额不足 ¥8.50" to "低于提醒线 ¥10，余额用完后整理会失败，请及时充值。"
        assertEquals(listOf(low), noticeAt("8.5"))
        // Still below: no new notice.
        assertEquals(listOf(low), noticeAt("7"))
        // Back above the line, then below again: a new notice.
        noticeAt("30")
        assertEquals("整理模型余额不足 ¥5.00", noticeAt("5").single().first)
    }
}
