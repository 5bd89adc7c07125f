/*
 * Exercises AndroidPushChannels against a MockWebServer. channels() builds it with real
 * preferences, a SecretStore-backed PushSecrets and a transport whose DNS sends every host to
 * loopback, while the dispatcher records each request path. One test saves a webhook channel and
 * checks its listing and test message; the other saves two channels with different subscriptions
 * and checks that a daily review sent through ChannelNotifier reaches only the one subscribed to
 * summaries. The paths list is filled on the server's threads and read on the test thread, so both
 * sides lock on it.
 */
package app.garvimex.push

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.garvimex.digest.SecretStore
import app.garvimex.yuban.TestKeyStore
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A webhook channel through AndroidPushChannels, built as its Context constructor builds it, except
 * that the transport resolves the LAN name (.local, which validation lets use HTTP) to this machine.
 */
@RunWith(RobolectricTestRunner::class)
class PushChannelsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()

    @After
    fun close() = server.shutdown()

    /**
     * Every path the mock server receives, in arrival order, guarded by its own monitor.
     */
    private val paths = mutableListOf<String>()

    /** The hook takes signed posts to /in and /review and counts them. */
    private fun channels(): AndroidPushChannels {
        // Installed before the SecretStore below is created, which the channels use to keep secret
        // values.
        TestKeyStore.install()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                synchronized(paths) { paths += request.path!! }
                // A path other than /in or /review, or a post without the signature header, gets
                // 404, so an unsigned send shows up as a failure.
                return MockResponse().setResponseCode(if (request.path in setOf("/in", "/review") && request.getHeader("X-Garvimex-Signature") != null) 200 else 404)
            }
        }
        val store = SecretStore(context, "push-secrets", "garvimex-push-aes-v1")
        // Positional arguments: channel preferences, retry preferences, the secrets adapter, the
        // transport, an empty callback and a state directory under filesDir.
        return AndroidPushChannels(
            context.getSharedPreferences("push", Context.MODE_PRIVATE),
            context.getSharedPreferences("push-retries", Context.MODE_PRIVATE),
            object : PushSecrets {
                override fun read(ref: String) = store.read(ref)
                override fun write(ref: String, value: String) = store.write(ref, value)
                override fun remove(ref: String) = store.remove(ref)
            },
            PushTransport(OkHttpClient.Builder().dns(object : Dns { override fun lookup(hostname: String) = listOf(InetAddress.getLoopbackAddress()) }).build()),
            {}, stateDirectory = File(context.filesDir, "push-state"),
        )
    }

    @Test
    fun aSavedWebhookChannelIsListedAndItsTestMessageReachesTheHook() = runBlocking {
        val channels = channels()
        // A .local host may use plain HTTP under validation, and the DNS override sends it to the
        // mock server's port on loopback.
        val url = "http://hooks.local:${server.port}/in"
        // A null id saves a new channel and returns its id; the name is given with surrounding
        // spaces.
        val id = channels.saveWithSubscription(
            null, PushKind.Webhook, " 家里 ", mapOf("url" to url, "signSecret" to "s3cret"), PushSubscription.phoneNotice, PushFormat.Text, false,
        ).getOrThrow()
        val saved = channels.channels.value.single()
        // The name comes back trimmed, and plainValues holds only the url, so the signSecret given
        // at save is kept out of the listed values.
        assertEquals(listOf(id, "家里", mapOf("url" to url)), listOf(saved.id, saved.name, saved.plainValues))

        channels.test(id)
        // takeRequest waits up to 20 seconds, which covers a send that completes after test
        // returns.
        val sent = server.takeRequest(20, TimeUnit.SECONDS)!!
        assertEquals("/in", sent.path)
        assertTrue(sent.body.readUtf8().contains("如果你看到这条，说明通道可用"))
    }

    @Test
    fun aDailyReviewGoesOnlyToTheChannelsSubscribedToSummaries() = runBlocking {
        val channels = channels()
        val hook = "http://hooks.local:${server.port}"
        // The default PushSubscription takes this channel's reviews; the second channel turns
        // summaries off and reminders on.
        channels.saveWithSubscription(null, PushKind.Webhook, "回顾", mapOf("url" to "$hook/review", "signSecret" to "s"), PushSubscription(), PushFormat.Text, false).getOrThrow()
        channels.saveWithSubscription(null, PushKind.Webhook, "提醒", mapOf("url" to "$hook/in", "signSecret" to "s"), PushSubscription(summaries = false, reminders = true), PushFormat.Text, false).getOrThrow()
        // The review is sent with the DailyReview topic and a null third argument.
        ChannelNotifier(LocalNotifier(context), channels).send("每日回顾", "今天交了房租", null, PushTopic.DailyReview)
        assertEquals("/review", server.takeRequest(20, TimeUnit.SECONDS)!!.path)
        // The full path list, taken under the same lock as the dispatcher, shows that nothing went
        // to /in.
        assertEquals(listOf("/review"), synchronized(paths) { paths.toList() })
    }
}
