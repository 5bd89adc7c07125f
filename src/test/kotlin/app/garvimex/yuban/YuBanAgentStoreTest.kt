/*
 * Tests YuBanAgentStore against a FakeYuBan server and an in-memory Room database. Each test
 * drives the store through roster refresh, agent detail, pause and approval decisions. It then
 * checks both the state the store publishes and the requests the fake recorded, including the
 * approval's status in the database. idleUntil polls for conditions that the store's background
 * work sets later. Each test gets a fresh fake and database, and stop() closes both.
 */
package app.garvimex.yuban

import androidx.room.Room
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Agents roster and detail, pause, and approvals decided once through the gate. */
@RunWith(RobolectricTestRunner::class)
class YuBanAgentStoreTest {
    private val fake = FakeYuBan()
    /**
     * Passed to the store through a lambda, so the store and the assertions on db.agents() share
     * one database.
     */
    private val db = Room.inMemoryDatabaseBuilder(testContext, YubanChatDatabase::class.java).build()

    @After fun stop() { db.close(); fake.stop() }

    private fun store(): YuBanAgentStore {
        // One connected secure store backs both the base API and the agents API.
        val secure = connectedSecure(fake)
        return YuBanAgentStore(testContext, RealYuBanAgentsApi(YuBanApi(secure), secure), { db })
    }

    @Test
    fun rosterDetailPauseAndApprovalsGoThroughTheServer() = runBlocking {
        // Added before the first refresh so the roster already holds this task, owned by agent
        // ops.
        fake.tasks += FakeYuBan.task("t9", "清理磁盘", "waiting_approval").put("agentId", "ops")
        val store = store()
        store.refreshNow()
        val roster = store.roster as AgentRosterState.Ready
        assertEquals(listOf("ops"), roster.rows.map { it.agent.id })
        assertEquals(listOf("t9"), roster.tasks.map { it.id })
        assertEquals(listOf("act_1"), roster.approvals.map { it.id })

        store.openAgent("ops")
        idleUntil { store.detail is AgentDetailUi.Ready }
        assertEquals("agents/ops", (store.detail as AgentDetailUi.Ready).detail.workspace.root)
        assertEquals(listOf("ops.md"), (store.detail as AgentDetailUi.Ready).files.map { it.name })

        store.togglePause(roster.rows[0].agent)
        // Waits for both the store's busy mark to clear and the PATCH to reach the server.
        idleUntil { store.busyAgentId == null && fake.calls.any { it.startsWith("PATCH /api/agents/ops") } }
        // The body of the first PATCH must carry the paused status.
        assertTrue(fake.calls.first { it.startsWith("PATCH") }.contains("\"status\":\"paused\""))

        assertTrue(store.decideApproval("act_1", "approve", ""))
        idleUntil { store.approvalUi["act_1"] is ApprovalUi.Done }
        assertTrue(fake.calls.any { it.startsWith("POST /api/approvals/act_1/approve") && it.contains("tok-1") })
        // A second tap on a settled approval sends nothing.
        store.startApprove(roster.approvals[0])
        idleUntil { true }
        // Across both taps, exactly one approve request reached the server.
        assertEquals(1, fake.calls.count { it.contains("/approve") })
        // The decided approval's status is kept in the local database.
        assertEquals("executing", db.agents().approval("act_1")?.status)
    }

    @Test
    fun choosingAnAgentWhileTheRosterReloadsClearsTheRefreshingMark() {
        val store = store()
        runBlocking { store.refreshNow() }
        // The next roster request is answered only once the agent has been chosen.
        val arrived = CountDownLatch(1)
        val chosen = CountDownLatch(1)
        fake.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Holds the roster request until the agent is chosen, with a 5-second bound so the
                // test cannot hang.
                if (request.requestUrl!!.encodedPath == "/api/agents") { arrived.countDown(); chosen.await(5, TimeUnit.SECONDS) }
                return fake.dispatch(request)
            }
        }
        store.refresh()
        // The reload is now in flight, so selectAgent runs while it is pending.
        assertTrue(arrived.await(5, TimeUnit.SECONDS))
        store.selectAgent("ops")
        chosen.countDown()
        // The refreshing mark must clear once the held request is answered.
        idleUntil { !store.refreshing }
    }

    @Test
    fun aStaleTokenIsReportedAndNotRemembered() = runBlocking {
        val store = store()
        store.refreshNow()
        // Copying with a different token makes the decision carry a token other than the one the
        // fake issued.
        val approval = (store.roster as AgentRosterState.Ready).approvals[0].copy(token = "old")
        val result = store.gate.decide(approval, approve = false, reason = "不要")
        assertTrue(result is DecideResult.Stale)
        // The fake's approval stays pending, so the stale decision changed nothing on the server.
        assertEquals("pending", fake.approvals[0].getString("status"))
    }
}
