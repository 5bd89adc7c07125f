/*
 * Fakes the YuBan HTTP API for tests. FakeYuBan is a mockwebserver Dispatcher whose dispatch
 * routes by path and method over mutable in-memory lists and an agent object, so requests both
 * read and change that state. Every request except /api/health must carry the Bearer TOKEN or gets
 * a 401. The top-level helpers point a YuBanSecureStore at the fake and pump the Robolectric main
 * looper until a condition holds.
 */
package app.garvimex.yuban

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * Test helper: a YuBan server on this machine (mockwebserver). The dispatcher computes each reply
 * from the request and the state below, and records every call as "METHOD /path body".
 */
class FakeYuBan : Dispatcher() {
    /**
     * The server starts at construction with this dispatcher, so url is usable right away.
     */
    val server = MockWebServer().also { it.dispatcher = this; it.start() }
    /**
     * Base URL with a trailing slash, as saved into the secure store.
     */
    val url: String get() = server.url("/").toString()
    // The server thread appends while a test reads: a copy-on-write list keeps each read whole.
    val calls = java.util.concurrent.CopyOnWriteArrayList<String>()
    /**
     * t2 waits on approval and points at action a1, the action the workspace reply lists for t2.
     */
    val tasks = mutableListOf(task("t1", "写周报", "running"), task("t2", "查快递", "waiting_approval", actionId = "a1"))
    /**
     * n1 is unread and belongs to task t1.
     */
    val notifications = mutableListOf(JSONObject().put("id", "n1").put("title", "周报好了").put("body", "见附件").put("read", false).put("taskId", "t1"))
    /**
     * m1 is in thread th1, and its attachment f1 is served at /files/f1.
     */
    val mail = mutableListOf(
        JSONObject().put("id", "m1").put("threadId", "th1").put("from", "boss@example.com").put("subject", "明天开会")
            .put("body", "十点，三楼").put("unread", true).put("attachments", JSONArray().put("f1")),
    )
    val drafts = mutableListOf(JSONObject().put("id", "d1").put("subject", "回复：开会").put("body", "好的"))
    val messages = mutableListOf<JSONObject>()
    val approvals = mutableListOf(
        JSONObject().put("id", "act_1").put("agentId", "ops").put("taskId", "t9").put("title", "删除旧构建").put("status", "pending").put("token", "tok-1"),
    )
    /**
     * The status that a single-task GET reports, whatever the stored task says.
     */
    var nextTaskStatus = "succeeded"
    /**
     * PATCH changes this object in place.
     */
    val agent: JSONObject = JSONObject().put("id", "ops").put("name", "运维").put("status", "active").put("version", 1)
    val calendar = mutableListOf<JSONObject>()

    /**
     * Requests are handled one at a time, and the lists below change only inside this method.
     */
    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        // Reading consumes the request buffer, so the body is read once and reused.
        val body = request.body.readUtf8()
        // trim drops the trailing space when the body is empty.
        calls += "${request.method} $path $body".trim()
        if (path != "/api/health" && request.getHeader("Authorization") != "Bearer $TOKEN") {
            return json(JSONObject().put("error", "bad token"), 401)
        }
        // A body that is not JSON becomes an empty object; routes that call getJSONArray on it
        // then throw JSONException.
        val input = if (body.startsWith("{")) JSONObject(body) else JSONObject()
        // The first matching branch wins. For example, the bulk path is tested before the
        // single-task pattern that would also match "bulk", and the DELETE on notifications comes
        // before the catch-all.
        return when {
            path == "/api/health" -> json(JSONObject().put("ok", true).put("mode", "test").put("agentConfigured", true))
            path == "/api/agent" && request.method == "GET" ->
                json(JSONObject().put("tasks", JSONArray(tasks)).put("notifications", JSONArray(notifications)))
            path == "/api/workspace" -> json(
                JSONObject().put("mail", JSONArray(mail)).put("actions", JSONArray().put(JSONObject().put("id", "a1").put("hash", "h1").put("taskId", "t2").put("status", "pending")))
                    .put("files", JSONArray().put(JSONObject().put("id", "f1").put("name", "议程.pdf").put("size", 5).put("url", "/files/f1"))),
            )
            path == "/files/f1" -> MockResponse().setBody("%PDF-")
            // The thread id is the last path segment; replies with that thread's mail.
            path.startsWith("/api/mail/threads/") -> json(JSONArray(mail.filter { it.optString("threadId") == path.substringAfterLast('/') }))
            // Counts the ids given; no unread flag is changed.
            path == "/api/mail/mark-read" -> json(JSONObject().put("read", input.getJSONArray("ids").length()))
            path == "/api/mail/bulk-delete" -> {
                val ids = input.getJSONArray("ids").let { a -> (0 until a.length()).map(a::getString) }
                // Mail with a listed id is removed, so later workspace replies omit it.
                mail.removeAll { it.optString("id") in ids }
                json(JSONObject().put("deleted", ids.size))
            }
            path == "/api/drafts" -> json(JSONArray(drafts))
            // Any request to drafts/<id> removes that draft, whatever the method.
            path.startsWith("/api/drafts/") -> { drafts.removeAll { it.optString("id") == path.substringAfterLast('/') }; json(JSONObject()) }
            path.startsWith("/api/agent/notifications/") && request.method == "DELETE" -> {
                notifications.removeAll { it.optString("id") == path.substringAfterLast('/') }; json(JSONObject())
            }
            path.startsWith("/api/agent/notifications/") -> json(JSONObject())
            path == "/api/agent/tasks/bulk" -> {
                val ids = input.getJSONArray("ids").let { a -> (0 until a.length()).map(a::getString) }
                // Only the delete action removes tasks; the reply counts the ids in any case.
                if (input.optString("action") == "delete") tasks.removeAll { it.optString("id") in ids }
                json(JSONObject().put("ok", ids.size))
            }
            path == "/api/agent/tasks" && request.method == "POST" -> {
                // With the two starting tasks, the first created task is t3.
                val id = "t${tasks.size + 1}"
                tasks += task(id, input.optString("title"), "running").put("prompt", input.optString("prompt"))
                json(JSONObject().put("task", JSONObject().put("id", id)))
            }
            // Lists tasks whose agentId equals the agentId query parameter.
            path == "/api/agent/tasks" -> json(JSONObject().put("tasks", JSONArray(tasks.filter { it.optString("agentId") == request.requestUrl!!.queryParameter("agentId") })))
            path.matches(Regex("/api/agent/tasks/[^/]+")) -> {
                // An unknown task id gets 404 gone.
                val t = tasks.firstOrNull { it.optString("id") == path.substringAfterLast('/') } ?: return json(JSONObject().put("error", "gone"), 404)
                // Replies with a copy, so the stored task keeps its own status.
                json(JSONObject(t.toString()).put("status", nextTaskStatus).put("result", "已办好"))
            }
            path.endsWith("/control") -> {
                // For "/api/agent/tasks/t1/control" the split gives "", api, agent, tasks, t1,
                // control, so index 4 is the task id; an unknown task gets 409.
                val t = tasks.firstOrNull { it.optString("id") == path.split('/')[4] } ?: return json(JSONObject().put("error", "gone"), 409)
                // Any action other than pause sets running.
                t.put("status", if (input.optString("action") == "pause") "paused" else "running")
                json(JSONObject())
            }
            path.startsWith("/api/agent/tasks/") -> json(JSONObject())
            path.startsWith("/api/actions/") -> json(JSONObject())
            path == "/api/conversation" -> json(JSONObject().put("id", "c1").put("messages", JSONArray(messages)))
            path.startsWith("/api/conversations/") -> {
                // before is optional; limit is required, and a missing limit throws.
                val before = request.requestUrl!!.queryParameter("before")?.toLong()
                val limit = request.requestUrl!!.queryParameter("limit")!!.toInt()
                // Keeps messages older than before and then the last limit of them in list order;
                // with limit 2 and three older messages, the two newest are returned.
                val page = messages.filter { before == null || it.getLong("createdAt") < before }.takeLast(limit)
                json(JSONObject().put("messages", JSONArray(page)))
            }
            path == "/api/agents" -> json(JSONObject().put("agents", JSONArray().put(agent)))
            path == "/api/agents/ops" && request.method == "PATCH" ->
                json(JSONObject().put("agent", agent.put("status", input.optString("status")).put("version", agent.getInt("version") + 1)))
            // Replies with a copy plus a workspace root, leaving the stored agent unchanged.
            path == "/api/agents/ops" -> json(JSONObject().put("agent", JSONObject(agent.toString()).put("workspace", JSONObject().put("root", "agents/ops"))))
            // Only pending approvals are listed, so a decided one drops out.
            path == "/api/approvals" -> json(JSONObject().put("items", JSONArray(approvals.filter { it.optString("status") == "pending" })))
            path.matches(Regex("/api/approvals/[^/]+/(approve|reject)")) -> {
                // Index 3 of the split path is the approval id; an unknown id throws
                // NoSuchElementException.
                val a = approvals.first { it.optString("id") == path.split('/')[3] }
                // The token sent must equal the approval's token, or the reply is a 409 with
                // APPROVAL_TOKEN_STALE.
                if (input.optString("token") != a.optString("token")) return json(JSONObject().put("error", "stale").put("code", "APPROVAL_TOKEN_STALE"), 409)
                // approve sets executing and reject sets denied; either way, the approval leaves
                // the pending list.
                a.put("status", if (path.endsWith("approve")) "executing" else "denied")
                json(JSONObject().put("approval", JSONObject().put("id", a.optString("id")).put("status", a.optString("status"))))
            }
            // An agent's files are those under its own name; a listing for no agent is empty.
            path == "/api/files" -> json(JSONObject().put("entries", JSONArray().apply {
                request.requestUrl!!.queryParameter("agentId")?.let { put(JSONObject().put("name", "$it.md")) }
            }))
            path == "/api/audit" -> json(JSONObject().put("items", JSONArray()))
            path == "/api/yuban/calendar/push" -> {
                val events = input.getJSONArray("events")
                for (i in 0 until events.length()) {
                    val e = events.getJSONObject(i)
                    calendar.removeAll { it.optString("") == e.optString("") }
                    calendar += e
                }
                json(JSONObject())
            }
            // Pull returns every stored event along with a fixed serverTime.
            path == "/api/yuban/calendar/pull" -> json(JSONObject().put("events", JSONArray(calendar)).put("serverTime", "2030-01-01T00:00:00Z"))
            path == "/api/models/tiers" -> json(JSONObject().put("tiers", JSONArray()))
            else -> json(JSONObject().put("error", "no route $path"), 404)
        }
    }

    fun stop() = server.shutdown()

    companion object {
        const val TOKEN = "test-token-123456"

        // Builds an agent-kind task whose prompt is made from its title; actionId is added only
        // when given.
        fun task(id: String, title: String, status: String, actionId: String? = null): JSONObject =
            JSONObject().put("id", id).put("title", title).put("status", status).put("kind", "agent")
                .put("prompt", "做$title").apply { if (actionId != null) put("actionId", actionId) }

        // The body is the JSON text of the object or array.
        private fun json(value: Any, code: Int = 200) = MockResponse().setResponseCode(code).setBody(value.toString())
    }
}

val testContext: Context get() = ApplicationProvider.getApplicationContext()

/** A secure store pointed at [fake], with the token saved. */
fun connectedSecure(fake: FakeYuBan): YuBanSecureStore {
    // The test key store is installed before the secure store is created.
    TestKeyStore.install()
    // Saves the fake's URL and TOKEN, so requests made through the store pass the Authorization
    // check.
    return YuBanSecureStore(testContext).apply { saveBaseUrl(fake.url); saveToken(FakeYuBan.TOKEN) }
}

/** Runs the main looper until [done] holds (work launched on Dispatchers.Main comes back there). */
fun idleUntil(timeoutMs: Long = 5_000, done: () -> Boolean) {
    // Drains the main looper, then sleeps 5 ms between checks; after timeoutMs it throws
    // IllegalStateException "timed out".
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
