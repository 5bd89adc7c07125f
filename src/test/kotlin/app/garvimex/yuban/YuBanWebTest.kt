/*
 * Checks that the OpenCode proxy probe picks the configured proxy that answers and sends the saved
 * login, and that the web state rewrites OpenCode links through that proxy. The probe result is
 * stored in the settings, and YuBanWebState then resolves each opened URL with
 * OpenCodeProxy.resolve against those same settings.
 */
package app.garvimex.yuban

import android.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** OpenCode links open in the in-app page through the fastest proxy that answers. */
@RunWith(RobolectricTestRunner::class)
class YuBanWebTest {
    private val proxy = MockWebServer().also { it.start() }

    @After fun stop() = proxy.shutdown()

    @Test
    fun anOpenCodeLinkOpensThroughTheReachableProxyWithItsLogin() = runBlocking {
        TestKeyStore.install()
        // Starts a server only to take its address and shut it down at once, so the Korea entry
        // points at a port that refuses connections and gets no measurement.
        val gone = MockWebServer().also { it.start() }.let { s -> s.url("/").toString().also { s.shutdown() } }
        val settings = OpenCodeProxySettings(testContext).apply {
            mode = OpenCodeMode.Auto
            koreaUrl = gone
            shanghaiUrl = proxy.url("/oc/").toString()
            password = "pw"
        }
        // The only queued reply is a 401, and the asserts below show that this still counts as an
        // answer, so the Shanghai proxy is picked.
        proxy.enqueue(MockResponse().setResponseCode(401))
        val measured = OpenCodeProxy.refreshBest(settings)
        assertNull(measured["korea"])
        assertEquals("shanghai", settings.bestId)
        // The probe carries Basic credentials for the user "yuban" with the saved password,
        // encoded without line wraps.
        assertEquals("Basic " + Base64.encodeToString("yuban:pw".toByteArray(), Base64.NO_WRAP), proxy.takeRequest().getHeader("Authorization"))

        // The state that rememberYuBanWebState builds for these settings.
        val web = YuBanWebState { url -> OpenCodeProxy.resolve(url, settings) }
        web.open("http://box.lan:49374/s/1?x=2#end", " 会话 ")
        // The link's host and port are replaced by the proxy base, keeping the path and query,
        // with the fragment moved after them; the title is trimmed.
        assertEquals(proxy.url("/oc/s/1?x=2").toString() + "#end", web.request!!.url)
        assertEquals("会话", web.request!!.title)
        assertEquals("yuban" to "pw", OpenCodeProxy.authFor(proxy.hostName, settings))
        web.open("https://example.com/a")
        assertEquals("https://example.com/a", web.request!!.url)
    }
}
