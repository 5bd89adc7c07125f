/*
 * Tests webhook sending with PushTransport and the incremental behaviour of SubscriptionRuntime
 * against a MockWebServer. The transport's clock is fixed so the signature can be recomputed here,
 * and its DNS maps every host to loopback. Each runtime gets its channel and values from lambdas,
 * and its snapshot source is replaced after construction so a test can change what later runs see;
 * the preferences and a state directory under filesDir carry what a run already sent into the next
 * run.
 */
package app.garvimex.push

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.ReviewEntity
import java.io.File
import java.net.InetAddress
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Webhook pushes to a mockwebserver that a LAN name (.local, which validation lets use HTTP) resolves to. */
@RunWith(RobolectricTestRunner::class)
class PushSendTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()
    /**
     * now is fixed at 1_700_000_000_000 ms, which the signature below uses as the seconds value
     * 1700000000.
     */
    private val transport = PushTransport(OkHttpClient.Builder().dns(object : Dns { override fun lookup(hostname: String) = listOf(InetAddress.getLoopbackAddress()) }).build(), now = { 1_700_000_000_000 })
    /**
     * Lazy so server.port is read only when a test first sends.
     */
    private val values by lazy { mapOf("url" to "http://hooks.local:${server.port}/in", "signSecret" to "s3cret") }

    @After
    fun close() = server.shutdown()

    @Test
    fun webhookSendCarriesTheMessageAndItsSignature() = runBlocking {
        server.enqueue(MockResponse())
        val message = PushMessage("每日回顾", "今天交了房租", PushTopic.DailyReview, null, 1_700_000_000_000)
        // Markdown format with the webhook kind; a 2xx reply yields a successful Result.
        assertTrue(transport.send(PushKind.Webhook, PushFormat.Markdown, values, message).isSuccess)
        val request = server.takeRequest()
        val body = request.body.readUtf8()
        // Markdown renders the title as a level-one heading, then a blank line, then the body.
        assertEquals("# 每日回顾\n\n今天交了房租", body)
        // The header is rebuilt here: hmac with key s3cret over the epoch seconds, a dot and the
        // exact body, each byte masked with 255 to 0..255 and written as two lower-case hex
        // digits.
        val signature = hmac("s3cret", "1700000000.$body").joinToString("") { "%02x".format(it.toInt() and 255) }
        assertEquals("sha256=$signature", request.getHeader("X-Garvimex-Signature"))

        // A 500 reply must come back as a failed Result rather than a thrown exception.
        server.enqueue(MockResponse().setResponseCode(500))
        assertTrue(transport.send(PushKind.Webhook, PushFormat.Markdown, values, message).isFailure)
    }

    @Test
    fun recordPushSendsOnlyWhatChangedSinceTheLastRun() = runBlocking {
        // Channel 7 is a webhook named hook in Json format whose subscription takes only timeline
        // records, with summaries off.
        val channel = PushChannel(
            7, PushKind.Webhook, "hook", true, emptySet(), PushFormat.Json, "",
            subscription = PushSubscription(summaries = false, records = setOf(RecordKind.Timeline)),
        )
        val now = System.currentTimeMillis()
        var events = listOf(event(1, "房东来电", now))
        // Collects the Result passed to the last callback on each run.
        val logged = mutableListOf<Result<Unit>>()
        val runtime = SubscriptionRuntime(
            context.getSharedPreferences("push-test", 0), File(context.filesDir, "push-test"),
            { channel }, { channel to values }, transport, { _, _, _ -> }, { _, _, result -> logged += result },
        )
        // Reads the current events variable on every call, so reassigning it changes what the next
        // run sees.
        runtime.source = { _, _ -> PushSnapshot(events = events) }
        // Three replies are queued for an expected two sends, so an extra send would still be
        // answered and show up in requestCount.
        repeat(3) { server.enqueue(MockResponse()) }

        assertTrue(runtime.run(7).isSuccess)
        val first = JSONObject(server.takeRequest().body.readUtf8())
        assertTrue(first.toString(), first.toString().contains("房东来电"))

        assertTrue(runtime.run(7).isSuccess)
        // The second run, with an unchanged event, sends nothing and the count stays at 1.
        assertEquals(1, server.requestCount)

        // The same id 1 with a new title counts as a change, so the third run posts again.
        events = listOf(event(1, "房东来电改期", now))
        assertTrue(runtime.run(7).isSuccess)
        assertTrue(server.takeRequest().body.readUtf8().contains("房东来电改期"))
        assertEquals(2, server.requestCount)
    }

    @Test
    fun aWeeklyReviewDayWithoutItsOwnRecordsIsKeptAsSent() = runBlocking {
        // incremental = false with timeline records and summaries left at their default.
        val channel = PushChannel(
            7, PushKind.Webhook, "hook", true, emptySet(), PushFormat.Json, "",
            subscription = PushSubscription(records = setOf(RecordKind.Timeline), incremental = false),
        )
        val now = System.currentTimeMillis()
        val start = LocalDate.now().minusDays(3)
        var reviews = listOf(ReviewEntity(type = "weekly", startDate = start.toString(), endDate = LocalDate.now().toString(), brief = "这周搬了家", sectionsJson = "[]", generatedAt = now, model = "m"))
        val runtime = SubscriptionRuntime(
            context.getSharedPreferences("push-test", 0), File(context.filesDir, "push-test"),
            { channel }, { channel to values }, transport, { _, _, _ -> }, { _, _, _ -> },
        )
        // Each run sees one event and whatever the reviews variable holds at that moment.
        runtime.source = { _, _ -> PushSnapshot(events = listOf(event(1, "房东来电", now)), reviews = reviews) }
        // Four replies for two runs of two posts each.
        repeat(4) { server.enqueue(MockResponse()) }

        // The review goes out with its start day, which has no records of its own.
        assertTrue(runtime.run(7).isSuccess)
        // The first run posts twice; the first post carries the review, and the second is taken
        // only to clear it from the queue.
        assertEquals(2, server.requestCount)
        assertTrue(server.takeRequest().body.readUtf8().contains("这周搬了家"))
        server.takeRequest()

        // Once the review is gone, that day was sent before and is no longer produced, so it gets its placeholder.
        reviews = emptyList()
        assertTrue(runtime.run(7).isSuccess)
        // The second run posts twice more, and its first post is the placeholder for the review's
        // start day, naming that date.
        assertEquals(4, server.requestCount)
        val placeholder = server.takeRequest().body.readUtf8()
        assertTrue(placeholder, placeholder.contains("当天已无记录") && placeholder.contains(start.toString()))
    }

    private fun event(id: Long, title: String, at: Long) = MemoryEventEntity(
        id = id, startAt = at - 60_000, endAt = at, scene = "通话", title = title, summary = "", pointsJson = "[]",
        peopleJson = "[]", place = null, emotion = null, intensity = null, important = false, createdAt = at, model = "m",
    )
}
