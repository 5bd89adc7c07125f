/*
 * Checks that the daily review is written both on schedule and by hand, under Robolectric, with a
 * MockWebServer playing the chat model. Each test builds the repository through reviews(). That
 * call saves a provider pointing at the server and stores the repository in AppGraph.review, where
 * ReviewWork and ManualReviewWork look it up. The scheduled test calls ReviewWork.doWork directly
 * and checks the stored review, the token usage booked under UsagePurpose.Review, and the posted
 * notification. The manual test goes through generateNow and a test WorkManager. It checks that no
 * review notification is posted and that a day with no events ends with lastError set.
 */
package app.garvimex.review

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import app.garvimex.AppGraph
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.MemoryEventEntity
import app.garvimex.digest.AndroidDigestSettings
import app.garvimex.digest.LlmClient
import app.garvimex.push.AndroidPushChannels
import app.garvimex.push.ChannelNotifier
import app.garvimex.push.LocalNotifier
import app.garvimex.usage.UsagePurpose
import app.garvimex.yuban.TestKeyStore
import app.garvimex.yuban.idleUntil
import java.time.LocalDate
import java.util.concurrent.Executors
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The daily review: written on schedule with its notification, and by hand. */
@RunWith(RobolectricTestRunner::class)
class RoomReviewRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Each test instance opens "review.db" here, and close() closes it after the test.
     */
    private val db = CaptureDatabase.open(context, "review.db")
    private val zone = ZoneId.systemDefault()
    /**
     * Background scope handed to the repository as its scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * The server starts when the test instance is built, so server.url can be read later in
     * reviews().
     */
    private val server = MockWebServer().apply {
        // The model quotes the title of the first event of the prompt it was sent.
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The reply is built from the request, not canned: messages[1].content must itself
                // parse as a JSON object holding an "events" array.
                val prompt = JSONObject(request.body.readUtf8()).getJSONArray("messages").getJSONObject(1).getString("content")
                val event = JSONObject(prompt).getJSONArray("events").getJSONObject(0)
                // Each section carries one line tagged with the first event's id, so the written
                // lines can be tied back to that event.
                fun section(title: String, text: String) = JSONObject().put("title", title)
                    .put("lines", JSONArray().put(JSONObject().put("text", text).put("eventId", event.getLong("id"))))
                // The brief is "开了" followed by the event title, so the meeting "周会" gives "开了周会",
                // which both tests assert.
                val review = JSONObject().put("brief", "开了${event.getString("title")}")
                    .put("sections", JSONArray().put(section("一句话", "忙碌的一天")).put(section("发生了什么", event.getString("summary"))))
                // The response is a chat completion with usage of 100 prompt and 20 completion
                // tokens, the exact figures the scheduled test expects to find booked.
                return MockResponse().setBody(JSONObject().put("model", "m-1")
                    .put("choices", JSONArray().put(JSONObject().put("message", JSONObject().put("role", "assistant").put("content", review.toString()))))
                    .put("usage", JSONObject().put("prompt_tokens", 100).put("completion_tokens", 20)).toString())
            }
        }
        start()
    }

    @After
    fun close() {
        // ReviewWork and ManualReviewWork read the repository from AppGraph; later tests start without it.
        AppGraph::class.java.getDeclaredField("review").apply { isAccessible = true }.set(null, null)
        db.close()
        server.shutdown()
    }

    /** The repository as GarvimexApp wires it, with a provider on this machine. */
    private fun reviews(work: WorkManager? = null): RoomReviewRepository = runBlocking {
        // Installed before AndroidDigestSettings is built and the provider with its "sk-test" key
        // is saved.
        TestKeyStore.install()
        val settings = AndroidDigestSettings(context, LlmClient())
        // The provider's model "m-1" matches the model name the mock server reports back.
        settings.providers.save(null, null, "本机", server.url("/v1").toString(), "m-1", "sk-test", "", "")
        val channels = AndroidPushChannels(context)
        RoomReviewRepository(
            db.review(), db.memory(), context.getSharedPreferences("review", Context.MODE_PRIVATE),
            scope, { settings.skillCredentials(null) },
            chat = settings.failover.request("回顾", db.memory(), UsagePurpose.Review, LlmClient()::chatJson),
            template = { "写回顾" },
            appName = "Garvimex",
            notifier = ChannelNotifier(LocalNotifier(context), channels),
            reschedule = {},
            work = work,
            hasBackup = settings.failover::isAvailable,
        ).also { AppGraph.review = it }
    }

    /** A meeting an hour before the daily cutoff of [date]. */
    private suspend fun meeting(date: LocalDate) {
        // Places the event one hour before ReviewTime.cutoff for a 22 * 60 = 1320-minute cutoff on
        // that date, in the system zone.
        val at = ReviewTime.cutoff(date, 22 * 60, zone).minusHours(1).toInstant().toEpochMilli()
        db.memory().insertEvent(
            MemoryEventEntity(startAt = at, endAt = at + 30 * 60_000L, scene = "工作", title = "周会", summary = "周会定了排期",
                pointsJson = "[]", peopleJson = "[]", place = null, emotion = null, intensity = null,
                important = false, createdAt = at, model = "m"),
        )
    }

    @Test
    fun theScheduledRunWritesTheReviewBooksUsageAndNotifies() = runBlocking {
        val reviews = reviews()
        // The meeting goes on the date that ReviewTime.targetDate picks from the current time and
        // the state's daily minute.
        val day = ReviewTime.targetDate(ZonedDateTime.now(), reviews.state.value.dailyAtMinutes)
        meeting(day)

        // doWork runs on the test thread without any WorkManager; it finds the repository through
        // AppGraph.
        TestListenableWorkerBuilder<ReviewWork>(context).build().doWork()

        // daily(day) is a flow, so first() reads its current value; the !! fails the test if no
        // review was stored for that day.
        val review = reviews.daily(day).first()!!
        assertEquals("开了周会", review.brief)
        // The "发生了什么" section must hold exactly one line, and that line is the event's summary.
        assertEquals(listOf("周会定了排期"), review.sections.single { it.title == "发生了什么" }.lines)
        assertNull(reviews.state.value.lastError)
        val today = LocalDate.now().toString()
        // Today's date serves as both bounds, and single() requires exactly one usage row in that
        // range.
        val usage = db.memory().usageByPurpose(today, today).first().single()
        assertEquals(listOf(UsagePurpose.Review.name, 100L, 20L), listOf(usage.purpose, usage.promptTokens, usage.completionTokens))
        // single() requires exactly one posted notification; its title must be "今日回顾" and its text
        // the brief.
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("今日回顾" to "开了周会", shown.extras.getString("android.title") to shown.extras.getCharSequence("android.text").toString())
    }

    @Test
    fun aReviewByHandIsWrittenWithoutANotification() = runBlocking {
        // Workers run on their own thread, so the test thread is free to run the main looper.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build(),
        )
        // The repository is given the WorkManager initialised above, so generateNow can enqueue
        // ManualReviewWork.
        val reviews = reviews(WorkManager.getInstance(context))
        val day = LocalDate.now().minusDays(3)
        meeting(day)
        // generateNow queues ManualReviewWork; the worker's result comes back on the main looper.
        fun byHand(date: LocalDate) {
            reviews.generateNow(date)
            // Polls until the generating flag drops, with 30_000 as idleUntil's limit.
            idleUntil(30_000) { !reviews.state.value.generating }
        }

        byHand(day)
        assertEquals("开了周会", reviews.daily(day).first()!!.brief)
        assertNull(reviews.state.value.lastError)
        // Only notifications titled "今日回顾" are counted, so any other notification posted during
        // the run does not affect the result.
        assertEquals(emptyList<Any>(), shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.extras.getString("android.title") == "今日回顾" })

        // A day with nothing to review reports its empty window.
        byHand(day.minusDays(1))
        // No event was inserted for the previous day, so lastError should be that day's windowText
        // followed by " 没有可写进回顾的事".
        assertEquals("${reviews.windowText(day.minusDays(1))} 没有可写进回顾的事", reviews.state.value.lastError)
    }
}
