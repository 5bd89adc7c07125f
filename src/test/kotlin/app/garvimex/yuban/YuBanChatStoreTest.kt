/*
 * Tests YuBanChatStore against FakeYuBan and an in-memory Room database. chat() builds the store
 * and waits until the first sync has loaded a non-empty history, so each test first puts at least
 * one message on the fake. The tests then cover paging older messages, a non-JSON page that ends
 * paging, and a sent line that becomes a server task. That task's result becomes the reply, and a
 * failed reply can be retried in place.
 */
package app.garvimex.yuban

import androidx.room.Room
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlinx.coroutines.runBlocking

/** Chat with the assistant: history from the server with paging, send and retry. */
@RunWith(RobolectricTestRunner::class)
class YuBanChatStoreTest {
    private val fake = FakeYuBan()
    private val db = Room.inMemoryDatabaseBuilder(testContext, YubanChatDatabase::class.java).build()

    @After fun stop() { db.close(); fake.stop() }

    private fun chat(): YuBanChatStore {
        val chat = YuBanChatStore(testContext, YuBanApi(connectedSecure(fake)), db)
        // Waits for ready, sync finished and at least one message; with an empty history this wait
        // never holds.
        idleUntil { chat.ready.value && !chat.syncing.value && chat.messages.value.isNotEmpty() }
        return chat
    }

    @Test
    fun historyComesFromTheServerAndPagesBackLocally() = runBlocking {
        // Makes 35 messages, m0 to m34, one second apart, alternating user and assistant.
        repeat(35) { i -> fake.messages += JSONObject().put("id", "m$i").put("role", if (i % 2 == 0) "user" else "assistant").put("text", "第${i}句").put("createdAt", 1_700_000_000_000L + i * 1000) }
        val chat = chat()
        // The first load shows the newest 30 (m5 to m34). loadOlder then adds the remaining 5 and
        // afterwards returns 0.
        assertEquals((5..34).map { "m$it" }, chat.messages.value.map { it.id })
        assertTrue(chat.hasMoreOlder.value)
        assertEquals(5, chat.loadOlder())
        assertEquals((0..34).map { "m$it" }, chat.messages.value.map { it.id })
        assertFalse(chat.hasMoreOlder.value)
        assertEquals(0, chat.loadOlder())
    }

    @Test
    fun aMessagesPageThatIsNotJsonEndsPagingInsteadOfThrowing() = runBlocking {
        fake.messages += JSONObject().put("id", "m1").put("role", "assistant").put("text", "你好").put("createdAt", 1_700_000_000_000L)
        val chat = chat()
        // The messages endpoint answers 200 with an HTML page.
        var asked = false
        fake.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.requestUrl!!.encodedPath.startsWith("/api/conversations/")) MockResponse().setBody("<html>维护中</html>").also { asked = true }
                else fake.dispatch(request)
        }
        // The HTML page yields no messages, and loadOlder returns 0 instead of throwing.
        assertEquals(0, chat.loadOlder())
        // The request was really made, so the 0 does not come from skipping it.
        assertTrue(asked)
        assertEquals(listOf("m1"), chat.messages.value.map { it.id })
    }

    @Test
    fun aSentLineBecomesATaskWhoseResultIsTheReplyAndAFailedReplyCanBeRetried() {
        fake.messages += JSONObject().put("id", "old").put("role", "assistant").put("text", "你好").put("createdAt", 1_700_000_000_000L)
        val chat = chat()
        fake.nextTaskStatus = "failed"
        // Surrounding spaces are trimmed, as the text checks below show.
        chat.send("  帮我订明天的票  ")
        idleUntil(10_000) { chat.messages.value.lastOrNull()?.failed == true }
        val reply = chat.messages.value.last()
        assertEquals("帮我订明天的票", chat.messages.value[chat.messages.value.size - 2].text)
        // The task prompt sent to the server ends with the trimmed line.
        assertTrue(fake.tasks.last().getString("prompt").endsWith("帮我订明天的票"))

        fake.nextTaskStatus = "succeeded"
        chat.retry(reply.id)
        // sending clears just after the reply lands, so both are awaited together.
        idleUntil(10_000) { chat.messages.value.last().let { it.text == "已办好" && !it.pending } && !chat.sending.value }
        // The retried reply keeps the failed reply's id instead of being added as a new message.
        assertEquals(reply.id, chat.messages.value.last().id)
    }
}
