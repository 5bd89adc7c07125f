/*
 * Drives YuBanStore and the workspace helpers against FakeYuBan, a local server, covering setup,
 * refresh into Ready or Failed states, task actions, soft delete with undo, system notifications,
 * mail, drafts and ideas. Most tests start from readyStore, which saves the fake's address and
 * token and runs one blocking refresh so the state is Ready. Store calls that finish in the
 * background are awaited with idleUntil. The checks read fake.calls, where each entry holds the
 * method, the path and the request body. The fake is stopped after each test.
 */
package app.garvimex.yuban

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Connect, tasks, notifications, mail, drafts and ideas against a YuBan server on this machine. */
@RunWith(RobolectricTestRunner::class)
class YuBanWorkspaceTest {
    private val fake = FakeYuBan()

    @After fun stop() = fake.stop()

    private fun readyStore(): YuBanStore {
        connectedSecure(fake)
        return YuBanStore(testContext).also { runBlocking { it.refreshNow() } }
    }

    /**
     * Casts the state, so a test fails with a ClassCastException if the store is not Ready.
     */
    private fun YuBanStore.data() = (state as WorkspaceState.Ready).data

    @Test
    fun connectSavesTheServerAndTheTokenAndTestsTheConnection() = runBlocking {
        TestKeyStore.install()
        val store = YuBanStore(testContext)
        // The token is padded with spaces; the saved value checked below shows that it is trimmed.
        store.configure(fake.url, "  ${FakeYuBan.TOKEN}  ")
        val report = store.testConnection()
        assertTrue(report, report.startsWith("服务在线 · test · 助理已配置"))
        assertTrue(report, report.contains("数据正常：2 个任务，1 条消息。"))
        // A fresh store reads the saved address and the trimmed token.
        assertEquals(FakeYuBan.TOKEN, YuBanSecureStore(testContext).token())

        // A null token clears the stored one, so the next connection test reports an empty token.
        store.configure(fake.url, null)
        assertTrue(store.testConnection().contains("令牌为空"))
        assertFalse(store.secure.hasToken())
    }

    @Test
    fun refreshLoadsTasksNotificationsMailAndPendingActions() {
        val data = readyStore().data()
        assertEquals(listOf("t1", "t2"), data.tasks.map { it.id })
        assertEquals("a1", data.pendingActionFor(data.tasks[1])?.id)
        assertEquals(listOf("m1"), data.mail.map { it.id })
        assertEquals("议程.pdf", data.mail[0].attachmentFiles.single().displayName)
    }

    @Test
    fun failuresBecomeTheirOwnStates() = runBlocking {
        TestKeyStore.install()
        val store = YuBanStore(testContext)
        store.secure.saveBaseUrl(fake.url)
        // With a base URL but no token, the refresh fails as NoToken before any agent endpoint is
        // requested.
        store.refreshNow()
        assertEquals(ErrorKind.NoToken, (store.state as WorkspaceState.Failed).kind)
        assertTrue(fake.calls.none { it.startsWith("GET /api/agent") })

        store.secure.saveToken("wrong-token-0000")
        store.refreshNow()
        assertEquals(ErrorKind.Unauthorized, (store.state as WorkspaceState.Failed).kind)

        // Port 1 on loopback refuses the connection, which the store reports as Network rather
        // than Unauthorized.
        store.secure.saveBaseUrl("http://127.0.0.1:1")
        store.secure.saveToken(FakeYuBan.TOKEN)
        store.refreshNow()
        assertEquals(ErrorKind.Network, (store.state as WorkspaceState.Failed).kind)
    }

    @Test
    fun taskControlBulkMessageAndDecision() {
        val store = readyStore()
        store.control("t1", "pause")
        idleUntil { fake.calls.any { it.startsWith("POST /api/agent/tasks/t1/control") } }
        // The last control request has the action in its JSON body.
        assertTrue(fake.calls.last { it.contains("/control") }.contains("\"action\":\"pause\""))

        var bulkOk: Boolean? = null
        store.bulkTasks(listOf("t1", "t2"), "complete") { bulkOk = it }
        idleUntil { bulkOk != null }
        assertTrue(bulkOk!!)

        var sent: Boolean? = null
        store.sendTaskMessage(store.data().tasks[0], "  加上数据  ") { sent = it }
        idleUntil { sent != null }
        // The closing quote right after the text shows that the message was trimmed before
        // sending.
        assertTrue(fake.calls.any { it.startsWith("POST /api/agent/tasks/t1/input") && it.contains("加上数据\"") })

        val waiting = store.data().tasks[1]
        var decided: Boolean? = null
        // The second task's pending action is a1, so the decision is posted to that action.
        store.decideAction(waiting, store.data().pendingActionFor(waiting), approve = true) { decided = it }
        idleUntil { decided != null }
        assertTrue(fake.calls.any { it.startsWith("POST /api/actions/a1/decide") && it.contains("\"decision\":\"approve\"") })
    }

    @Test
    fun swipeDeleteHidesAtOnceAndUndoKeepsTheTask() {
        val store = readyStore()
        val task = store.data().tasks[0]
        val snackbar = androidx.compose.material3.SnackbarHostState()
        // The Unconfined dispatcher starts the snackbar coroutine at once, and the task leaves the
        // list before any server call.
        deleteTodoWithUndo(store, CoroutineScope(Dispatchers.Unconfined), snackbar, task)
        assertEquals(listOf("t2"), store.data().tasks.map { it.id })
        store.undoSoftDelete(task.id)
        // Runs the main looper six seconds past the undo; the task is back and no bulk delete was
        // sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(listOf("t1", "t2"), store.data().tasks.map { it.id })
        assertTrue(fake.calls.none { it.startsWith("POST /api/agent/tasks/bulk") })

        store.softDeleteTask(task)
        // With no undo, five seconds of looper time let the pending delete run, and the bulk
        // request and the "已删除" notice follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        idleUntil { fake.calls.any { it.startsWith("POST /api/agent/tasks/bulk") && it.contains("delete") } }
        idleUntil { store.notice == "已删除" }
        assertEquals(listOf("t2"), store.data().tasks.map { it.id })
    }

    @Test
    fun onlyNotificationsThatAppearLaterArePushedToTheSystem() = runBlocking {
        val store = readyStore()
        val shown = shadowOf(testContext.getSystemService(android.app.NotificationManager::class.java))
        // The notification already present at the first load is not posted.
        assertTrue(shown.allNotifications.isEmpty())
        fake.notifications += org.json.JSONObject().put("id", "n2").put("title", "快递到了").put("body", "放在门口").put("read", false)
        store.refreshNow()
        // Only the notification that first appears on a later refresh is posted, and the refresh
        // after it does not post it again.
        assertEquals(listOf("快递到了"), shown.allNotifications.map { it.extras.getString("android.title") })
        store.refreshNow()
        assertEquals(1, shown.allNotifications.size)
    }

    @Test
    fun notificationsAreMarkedReadAndDeleted() {
        val store = readyStore()
        val opened = mutableStateOf<NotificationItem?>(null)
        val openedTask = mutableStateOf<String?>(null)
        // Opening notification n1 opens its linked task t1 and marks it read on the server.
        openNotification(store, store.data(), openedTask, mutableStateOf(false), opened, store.data().notifications[0])
        assertEquals("t1", openedTask.value)
        idleUntil { store.data().notifications[0].read }
        assertTrue(fake.calls.any { it.startsWith("POST /api/agent/notifications/n1/read") })

        store.deleteNotification("n1")
        idleUntil { store.data().notifications.isEmpty() }
        assertTrue(fake.calls.any { it == "DELETE /api/agent/notifications/n1" })
    }

    @Test
    fun mailIsMarkedReadDeletedAndHandedOffAsATask() = runBlocking {
        val store = readyStore()
        store.markMailRead("m1")
        // The read flag changes locally before the request, which is only awaited afterwards.
        assertFalse(store.data().mail[0].unread)
        idleUntil { fake.calls.any { it.startsWith("POST /api/mail/mark-read") } }

        val handingOff = mutableStateOf(true)
        // Runs to completion inside runBlocking, so the busy flag is already cleared and the new
        // task is on the fake when it returns.
        handOffMailToTask(store.data().mail[0], store, testContext, handingOff)
        assertFalse(handingOff.value)
        val created = fake.tasks.last()
        assertEquals("处理邮件：明天开会", created.getString("title"))
        assertTrue(created.getString("prompt").contains("十点，三楼"))
        idleUntil { !store.refreshing }

        val file = YuBanAttachments.download(testContext, store.secure, store.data().mail[0].attachmentFiles[0])!!
        assertEquals("%PDF-", file.readText())

        var done: Triple<Int, Int, List<String>>? = null
        // The repeated id and the blank one are dropped, so the callback gets 1, 0 and an empty
        // list, and the mail list ends up empty.
        store.deleteMails(listOf("m1", "m1", " ")) { d, f, e -> done = Triple(d, f, e) }
        idleUntil { done != null }
        assertEquals(Triple(1, 0, emptyList<String>()), done)
        assertTrue(store.data().mail.isEmpty())
    }

    @Test
    fun draftIsDeletedOnTheServerAndFromTheList() = runBlocking {
        val store = readyStore()
        val drafts = mutableStateOf((store.api.drafts() as ApiResult.Ok).value)
        val deleting = mutableStateOf<DraftItem?>(drafts.value[0])
        val busy = mutableStateOf(true)
        // One call removes the draft on the server, drops it from the list and clears both the
        // deleting and busy flags.
        deleteDraftAndReport(store, drafts.value[0], testContext, drafts, mutableStateOf(null), deleting, busy)
        assertTrue(drafts.value.isEmpty())
        assertNull(deleting.value)
        assertFalse(busy.value)
        assertTrue(fake.calls.contains("DELETE /api/drafts/d1"))
    }

    @Test
    fun ideaIsKeptLocallyAndSyncedToATask() {
        val store = readyStore()
        val ideas = YuBanIdeaStore(testContext)
        // A blank idea is refused; the next one is stored with its text trimmed.
        assertNull(ideas.add("   "))
        val idea = ideas.add("  周末整理书架  ")!!
        val syncing = mutableStateOf<String?>(null)
        store.syncIdeaToBan(testContext, CoroutineScope(Dispatchers.Main), idea, ideas, syncing)
        // A fresh YuBanIdeaStore reads what was saved, showing that the synced task title was
        // saved.
        idleUntil { YuBanIdeaStore(testContext).ideas.single().syncedTaskTitle != null }
        assertEquals("整理灵感：周末整理书架", YuBanIdeaStore(testContext).ideas.single().syncedTaskTitle)
        assertNull(syncing.value)
        assertTrue(fake.tasks.last().getString("prompt").contains("周末整理书架"))

        // Deleting is saved too, as a new store instance finds no ideas.
        ideas.delete(idea.id)
        assertTrue(YuBanIdeaStore(testContext).ideas.isEmpty())
    }
}
