/*
 * Wraps the server's HTTP JSON API for the app. Each public suspend method moves to the IO
 * dispatcher, sends one request through callParsed and maps the reply into the app's model types.
 * callParsed reads the token and base URL from the store on each request and adds a bearer header.
 * It turns the response into one ApiResult: Ok, Unauthorized for 401, HttpError for other failed
 * codes, NetworkError for thrown or unparsable replies, and NoToken when an authenticated call has
 * no token. Public methods pass non-Ok variants through unchanged. The private parsers read
 * loosely and fall back across alternative keys, so missing fields become defaults rather than
 * errors.
 */
package app.garvimex.yuban

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit

/**
 * Holds no state besides the HTTP client and the store. The token and base URL are read fresh for
 * each request, so changes in the store take effect on the next call without rebuilding this
 * object.
 */
class YuBanApi(private val store: YuBanSecureStore) {
  /**
   * One client per instance, so its connection pool is reused across calls. A connect over 8
   * seconds, or a read or write stalled for 20 seconds, throws inside callParsed and comes back as
   * a NetworkError.
   */
  private val client = OkHttpClient.Builder()
    .connectTimeout(8, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .writeTimeout(20, TimeUnit.SECONDS)
    .build()
  /**
   * Content type for every JSON request body built in callParsed, including the empty object sent
   * for body-less POSTs.
   */
  private val jsonType = "application/json; charset=utf-8".toMediaType()

  /**
   * Calls the health endpoint without requiring a token. Fields absent from the reply fall back to
   * ok = true, mode unknown, and both configured flags false.
   */
  suspend fun health(): ApiResult<HealthInfo> = withContext(Dispatchers.IO) {
    // auth = false makes callParsed skip the NoToken check, though it still sends the bearer
    // header when a token is stored.
    when (val result = call("/api/health", auth = false)) {
      is ApiResult.Ok -> {
        val obj = result.value
        ApiResult.Ok(
          HealthInfo(
            ok = obj.optBoolean("ok", true),
            mode = obj.optString("mode", "unknown"),
            agentConfigured = obj.optBoolean("agentConfigured", false),
            browserConfigured = obj.optBoolean("browserConfigured", false),
          ),
        )
      }
      is ApiResult.Unauthorized -> result
      is ApiResult.HttpError -> result
      is ApiResult.NetworkError -> result
      ApiResult.NoToken -> ApiResult.Ok(HealthInfo(false, "unknown", false, false))
    }
  }

  /**
   * Loads the workspace snapshot from /api/agent. parseWorkspace also pulls actions and mail out
   * of the same JSON.
   */
  suspend fun workspace(): ApiResult<WorkspaceData> = withContext(Dispatchers.IO) {
    // An exception thrown inside parseWorkspace becomes a NetworkError whose message carries the
    // exception text. HTTP and auth failures are returned as they came.
    when (val result = call("/api/agent")) {
      is ApiResult.Ok -> runCatching { parseWorkspace(result.value) }
        .fold({ ApiResult.Ok(it) }) { ApiResult.NetworkError("数据格式无法解析：${it.message}") }
      is ApiResult.Unauthorized -> result
      is ApiResult.HttpError -> result
      is ApiResult.NetworkError -> result
      ApiResult.NoToken -> ApiResult.NoToken
    }
  }

  /**
   * Reads only the mail list from /api/workspace. Attachment names are resolved against the
   * top-level files array of the same reply.
   */
  suspend fun mailbox(): ApiResult<List<MailItem>> = withContext(Dispatchers.IO) {
    when (val result = call("/api/workspace")) {
      is ApiResult.Ok -> runCatching { parseMail(result.value) }
        .fold({ ApiResult.Ok(it) }) { ApiResult.NetworkError("邮件数据无法解析：${it.message}") }
      is ApiResult.Unauthorized -> result
      is ApiResult.HttpError -> result
      is ApiResult.NetworkError -> result
      ApiResult.NoToken -> ApiResult.NoToken
    }
  }

  /**
   * The id is URL-encoded, so characters such as slashes stay inside one path segment. Thread
   * items are parsed without a files map, so every attachment here gets the placeholder entry and
   * an empty name.
   */
  suspend fun mailThread(id: String): ApiResult<List<MailItem>> = withContext(Dispatchers.IO) {
    // /api/mail/threads/{id} 返回同会话邮件数组
    when (val result = callArray("/api/mail/threads/${Uri.encode(id)}")) {
      is ApiResult.Ok -> runCatching { result.value.objects().mapNotNull { parseMailItem(it) } }
        .fold({ ApiResult.Ok(it) }) { ApiResult.NetworkError("邮件会话无法解析：${it.message}") }
      is ApiResult.Unauthorized -> result
      is ApiResult.HttpError -> result
      is ApiResult.NetworkError -> result
      ApiResult.NoToken -> ApiResult.NoToken
    }
  }

  /**
   * Sends the ids and returns the server's per-id breakdown. An empty list still sends a request,
   * with an empty ids array.
   */
  suspend fun markMailsRead(ids: List<String>): ApiResult<MailReadOutcome> = withContext(Dispatchers.IO) {
    when (val result = call("/api/mail/mark-read", method = "POST", body = JSONObject().put("ids", JSONArray(ids)))) {
      is ApiResult.Ok -> runCatching { parseMailRead(result.value) }
        .fold({ ApiResult.Ok(it) }) { ApiResult.NetworkError("标记已读结果无法解析：${it.message}") }
      is ApiResult.Unauthorized -> result
      is ApiResult.HttpError -> result
      is ApiResult.NetworkError -> result
      ApiResult.NoToken -> ApiResult.NoToken
    }
  }

  /**
   * Same flow as markMailsRead, but the reply is read by parseMailDelete.
   */
  suspend fun deleteMails(ids: List<String>): ApiResult<MailDeleteOutcome> = withContext(Dispatchers.IO) {
    when (val result = call("/api/mail/bulk-delete", method = "POST", body = JSONObject().put("ids", JSONArray(ids)))) {
      is ApiResult.Ok -> runCatching { parseMailDelete(result.value) }
        .fold({ ApiResult.Ok(it) }) { ApiResult.NetworkError("删除结果无法解析：${it.message}") }
      is ApiResult.Unauthorized -> result
      is ApiResult.HttpError -> result
      is ApiResult.NetworkError -> result
      ApiResult.NoToken -> ApiResult.NoToken
    }
  }

  /**
   * This endpoint replies with a bare JSON array, so it goes through callArray. Entries without an
   * id are dropped by parseDraft.
   */
  suspend fun drafts(): ApiResult<List<DraftItem>> = withContext(Dispatchers.IO) {
    when (val result = callArray("/api/drafts")) {
      is ApiResult.Ok -> runCatching { result.value.objects().mapNotNull { parseDraft(it) } }
        .fold({ ApiResult.Ok(it) }) { ApiResult.NetworkError("草稿数据无法解析：${it.message}") }
      is ApiResult.Unauthorized -> result
      is ApiResult.HttpError -> result
      is ApiResult.NetworkError -> result
      ApiResult.NoToken -> ApiResult.NoToken
    }
  }

  /**
   * Sends a DELETE with no body. Once the status is successful, the reply content is ignored.
   */
  suspend fun deleteDraft(id: String): ApiResult<Unit> = withContext(Dispatchers.IO) {
    delete("/api/drafts/${Uri.encode(id)}")
  }

  /**
   * Posts an empty JSON object. Success carries no data back.
   */
  suspend fun markRead(id: String): ApiResult<Unit> = withContext(Dispatchers.IO) {
    post("/api/agent/notifications/$id/read", JSONObject())
  }

  suspend fun deleteNotification(id: String): ApiResult<Unit> = withContext(Dispatchers.IO) {
    delete("/api/agent/notifications/${Uri.encode(id)}")
  }

  /**
   * Sends the action string verbatim in the body.
   */
  suspend fun control(id: String, action: String): ApiResult<Unit> = withContext(Dispatchers.IO) {
    post("/api/agent/tasks/$id/control", JSONObject().put("action", action))
  }

  /**
   * Sends the text as answer, together with an empty fields object.
   */
  suspend fun appendInput(id: String, text: String): ApiResult<Unit> = withContext(Dispatchers.IO) {
    post("/api/agent/tasks/$id/input", JSONObject().put("answer", text).put("fields", JSONObject()))
  }

  /**
   * Runs one action over several tasks. The requested count is handed to parseBulk, so a reply
   * that only says true, or omits counts, still yields a processed figure.
   */
  suspend fun bulkTasks(ids: List<String>, action: String): ApiResult<BulkOutcome> = withContext(Dispatchers.IO) {
    when (val result = call("/api/agent/tasks/bulk", method = "POST", body = JSONObject().put("action", action).put("ids", JSONArray(ids)))) {
      is ApiResult.Ok -> ApiResult.Ok(parseBulk(result.value, ids.size))
      is ApiResult.Unauthorized -> result
      is ApiResult.HttpError -> result
      is ApiResult.NetworkError -> result
      ApiResult.NoToken -> ApiResult.NoToken
    }
  }

  /**
   * Uses the singular conversation path, unlike conversationMessages.
   */
  suspend fun deleteConversationMessage(id: String): ApiResult<Unit> = withContext(Dispatchers.IO) {
    delete("/api/conversation/${Uri.encode(id)}")
  }

  /**
   * 会话消息：GET /api/conversations/{id}/messages
   * [before]/[after] 为分页游标，非正数时不带。
   */
  suspend fun conversationMessages(
    conversationId: String,
    limit: Int = 30,
    before: Long? = null,
    after: Long? = null,
  ): ApiResult<List<RemoteChatMessage>> = withContext(Dispatchers.IO) {
    // Limit is clamped, so 0 becomes 1 and 500 becomes 200. Cursors are appended only when they
    // are positive.
    val query =
      buildString {
        append("?limit=").append(limit.coerceIn(1, 200))
        if (before != null && before > 0) append("&before=").append(before)
        if (after != null && after > 0) append("&after=").append(after)
      }
    // The identity parser keeps the raw body text, so the shape can be decided below instead of
    // forcing object or array parsing.
    when (val result = callParsed("/api/conversations/${Uri.encode(conversationId)}/messages$query") { it }) {
      is ApiResult.Ok -> {
        val text = result.value.trim()
        // Captured once, so fallback ids and stamps within one reply share the same base time.
        val now = System.currentTimeMillis()
        // Any exception from the JSON constructors in this block becomes a NetworkError rather
        // than escaping the coroutine.
        runCatching {
          // Accepted shapes are a bare array, a blank body meaning no messages, an object with a
          // messages array, or any other object treated as one message. For example,
          // {"id":"m1","content":"hi"} yields a single message.
          val arr =
            when {
              text.startsWith("[") -> JSONArray(text)
              text.isBlank() -> JSONArray()
              else -> JSONObject(text).optJSONArray("messages") ?: JSONArray().put(JSONObject(text))
            }
          parseRemoteMessages(arr, now)
        }
          .fold({ ApiResult.Ok(it) }) { ApiResult.NetworkError("会话消息无法解析：${it.message}") }
      }
      is ApiResult.Unauthorized -> result
      is ApiResult.HttpError -> result
      is ApiResult.NetworkError -> result
      ApiResult.NoToken -> ApiResult.NoToken
    }
  }

  /** 默认主会话快照：GET /api/conversation。 */
  suspend fun conversationSnapshot(): ApiResult<RemoteConversation> = withContext(Dispatchers.IO) {
    // The snapshot may be wrapped in a conversation object or be the conversation itself. Both are
    // accepted.
    when (val result = call("/api/conversation")) {
      is ApiResult.Ok -> {
        val obj = result.value
        val conv = obj.optJSONObject("conversation") ?: obj
        // A missing messages array gives an empty conversation rather than an error.
        val arr = conv.optJSONArray("messages") ?: JSONArray()
        val now = System.currentTimeMillis()
        runCatching {
          // A blank id falls back to the literal id default.
          val id = conv.optString("id").ifBlank { "default" }
          RemoteConversation(id, parseRemoteMessages(arr, now))
        }.fold({ ApiResult.Ok(it) }) { ApiResult.NetworkError("会话数据无法解析：${it.message}") }
      }
      is ApiResult.Unauthorized -> result
      is ApiResult.HttpError -> result
      is ApiResult.NetworkError -> result
      ApiResult.NoToken -> ApiResult.NoToken
    }
  }

  /**
   * 把远端消息数组转成聊天消息；取不到时间戳时，以 [now] 为最后一条、向前每条减 1 秒。
   */
  private fun parseRemoteMessages(arr: JSONArray, now: Long): List<RemoteChatMessage> {
    // Walks by index so the position can feed the fallback id and timestamp. Non-object entries
    // are skipped but still count toward arr.length(), so they shift the spacing of the fallback
    // stamps.
    return (0 until arr.length()).mapNotNull { index ->
      val obj = arr.optJSONObject(index) ?: return@mapNotNull null
      // The fallback id combines the index with now + index. For example, index 2 with now 5000
      // gives remote-2-5002, so ids stay unique within one parse.
      val id = obj.optString("id").ifBlank { "remote-$index-${now + index}" }
      // Role comes from role, then sender, then assistant. Below, anything other than user in any
      // letter case is normalised to assistant.
      val role = obj.optString("role").ifBlank { obj.optString("sender").ifBlank { "assistant" } }
      // Body tries content, then text, then message. If all are missing, the body is an empty
      // string.
      val body =
        obj.optString("content").ifBlank {
          obj.optString("text").ifBlank { obj.optString("message") }
        }
      // Spaces fallback stamps one second apart, ending at now. With 3 entries and now = 10_000,
      // indexes 0, 1 and 2 get 8_000, 9_000 and 10_000, which keeps array order.
      val defaultStamp = now - (arr.length() - 1 - index) * 1_000L
      val stamp = remoteTimestamp(obj, id, defaultStamp)
      RemoteChatMessage(
        id = id,
        role = when {
          role.equals("user", true) -> "user"
          else -> "assistant"
        },
        content = body,
        timestamp = stamp,
      )
    }
  }

  /** 多键多格式时间戳提取：number(s)/number(ms)/ISO 字符串；失败回退 id 内 epoch；再回退默认。 */
  private fun remoteTimestamp(o: JSONObject, id: String, fallback: Long): Long {
    // Keys are tried in this order, and the first one that yields a positive value wins. Later
    // keys are not consulted.
    for (key in listOf("createdAt", "timestamp", "ts", "at", "time")) {
      // A missing key gives null and the loop moves on. An explicit JSON null is neither Number
      // nor String, so it parses to null as well.
      val raw = o.opt(key) ?: continue
      val parsed =
        when (raw) {
          is Number -> raw.toLong()
          is String -> {
            // A numeric string is taken as-is. Otherwise the string is tried as an Instant, then
            // as an OffsetDateTime, and parse failures are swallowed to null.
            raw.toLongOrNull()
              ?: runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()
              ?: runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }.getOrNull()
          }
          else -> null
        }
      // Values below 100_000_000_000 are read as epoch seconds and scaled. So 1_700_000_000
      // becomes 1_700_000_000_000 ms, while 1_700_000_000_000 is kept as milliseconds.
      if (parsed != null && parsed > 0) return if (parsed < 100_000_000_000L) parsed * 1000L else parsed
    }
    // id 中嵌入的 12~13 位 epoch 毫秒（如 user-1700000000000）。
    Regex("""(?:^|[-_])(\d{12,13})(?:[-_]|$)""").find(id)?.groupValues?.get(1)?.toLongOrNull()?.let { return it }
    // Reached only when no key and no digit run in the id matched. The id match above is returned
    // without the seconds scaling that keyed values get.
    return fallback
  }

  /** 从 /api/workspace 取待确认动作列表；失败时返回空列表。 */
  suspend fun workspaceActions(): List<ActionItem> = withContext(Dispatchers.IO) {
    // Unlike the other calls, this turns every failure, auth and network included, into an empty
    // list. Callers cannot tell an error from having no pending actions.
    when (val result = call("/api/workspace")) {
      is ApiResult.Ok -> runCatching { parseActions(result.value) }.getOrDefault(emptyList())
      else -> emptyList()
    }
  }

  /**
   * Sends back the hash read from the ActionItem, alongside the decision string.
   */
  suspend fun decide(actionId: String, hash: String, decision: String): ApiResult<Unit> = withContext(Dispatchers.IO) {
    post("/api/actions/$actionId/decide", JSONObject().put("hash", hash).put("decision", decision))
  }

  /**
   * Creates an agent task and returns only its id.
   */
  suspend fun createTask(title: String, prompt: String): ApiResult<String> = withContext(Dispatchers.IO) {
    val body = JSONObject()
      .put("title", title)
      .put("prompt", prompt)
      .put("kind", "agent")
    when (val result = call("/api/agent/tasks", method = "POST", body = body)) {
      is ApiResult.Ok -> {
        val task = result.value.optJSONObject("task")
        // The id may sit under task.id or at top level. The task object wins when its id is
        // non-blank.
        val id = task?.optString("id").orEmpty().ifBlank { result.value.optString("id") }
        // A successful reply with no id anywhere is reported as a NetworkError, so callers never
        // get Ok with an empty id.
        if (id.isBlank()) ApiResult.NetworkError("煜办没有返回任务 ID") else ApiResult.Ok(id)
      }
      is ApiResult.Unauthorized -> result
      is ApiResult.HttpError -> result
      is ApiResult.NetworkError -> result
      ApiResult.NoToken -> ApiResult.NoToken
    }
  }

  /**
   * Accepts a reply that wraps the task in a task object or is the task itself.
   */
  suspend fun task(id: String): ApiResult<TaskItem> = withContext(Dispatchers.IO) {
    when (val result = call("/api/agent/tasks/$id")) {
      is ApiResult.Ok -> {
        val obj = result.value.optJSONObject("task") ?: result.value
        runCatching { parseTask(obj) }
          .fold({ ApiResult.Ok(it) }) { ApiResult.NetworkError("任务数据无法解析：${it.message}") }
      }
      is ApiResult.Unauthorized -> result
      is ApiResult.HttpError -> result
      is ApiResult.NetworkError -> result
      ApiResult.NoToken -> ApiResult.NoToken
    }
  }

  /**
   * Shared POST helper. The reply must still parse as a JSON object, with a blank body counting as
   * empty. Otherwise callParsed yields a NetworkError, even though the content is discarded here.
   */
  private fun post(path: String, body: JSONObject): ApiResult<Unit> = when (val result = call(path, "POST", body)) {
    is ApiResult.Ok -> ApiResult.Ok(Unit)
    is ApiResult.Unauthorized -> result
    is ApiResult.HttpError -> result
    is ApiResult.NetworkError -> result
    ApiResult.NoToken -> ApiResult.NoToken
  }

  /**
   * DELETE counterpart of post. callParsed sends no body for a DELETE.
   */
  private fun delete(path: String): ApiResult<Unit> = when (val result = call(path, "DELETE")) {
    is ApiResult.Ok -> ApiResult.Ok(Unit)
    is ApiResult.Unauthorized -> result
    is ApiResult.HttpError -> result
    is ApiResult.NetworkError -> result
    ApiResult.NoToken -> ApiResult.NoToken
  }

  /**
   * Object channel. A blank body becomes an empty JSONObject, so success replies without a body
   * still count as Ok.
   */
  internal fun call(path: String, method: String = "GET", body: JSONObject? = null, auth: Boolean = true): ApiResult<JSONObject> =
    callParsed(path, method, body, auth) { text -> if (text.isBlank()) JSONObject() else JSONObject(text) }

  /** 部分端点（如 /api/mail/threads/{id}）直接返回 JSON 数组，单独走此通道。 */
  private fun callArray(path: String, method: String = "GET", body: JSONObject? = null, auth: Boolean = true): ApiResult<JSONArray> =
    callParsed(path, method, body, auth) { text -> if (text.isBlank()) JSONArray() else JSONArray(text) }

  /**
   * Single path for all requests. parse turns the raw body into T, and any exception it throws is
   * reported as a parse NetworkError instead of propagating.
   */
  private fun <T> callParsed(path: String, method: String = "GET", body: JSONObject? = null, auth: Boolean = true, parse: (String) -> T): ApiResult<T> {
    val token = store.token()
    // Only authenticated calls stop here without a token, and they do so before any request is
    // built or sent.
    if (auth && token.isNullOrBlank()) return ApiResult.NoToken
    val request = Request.Builder()
      .url(store.baseUrl().trimEnd('/') + path)
      .apply {
        // The header is attached whenever a token exists, including on auth = false calls.
        if (!token.isNullOrBlank()) header("Authorization", "Bearer $token")
        // OkHttp rejects a POST without a body, so a body-less POST sends {}. GET and DELETE get a
        // null body, which OkHttp requires for GET.
        if (body != null) method(method, body.toString().toRequestBody(jsonType))
        else method(method, if (method == "POST") "{}".toRequestBody(jsonType) else null)
      }
      .build()
    // Request execution and body reading sit inside this try. Anything thrown there, such as a
    // timeout or an unknown host, becomes a NetworkError.
    return try {
      // use closes the response after the body is read, so the connection is released on every
      // branch.
      client.newCall(request).execute().use { response ->
        val text = response.body?.string().orEmpty()
        when {
          // 401 is checked before the generic failure branch, so it always maps to Unauthorized,
          // carrying the server's error text or a default message.
          response.code == 401 -> ApiResult.Unauthorized(apiError(text).ifBlank { "登录状态已失效" })
          // Other failed codes keep the status, a message and an optional code. For example, 409
          // with {"error":"busy","code":"LOCKED"} gives HttpError(409, busy, LOCKED).
          !response.isSuccessful -> ApiResult.HttpError(response.code, apiError(text).ifBlank { "HTTP ${response.code}" }, apiCode(text))
          else -> try {
            ApiResult.Ok(parse(text))
          } catch (error: Exception) {
            ApiResult.NetworkError("服务器返回的数据无法解析：${error.message}")
          }
        }
      }
    } catch (error: Exception) {
      // Some exceptions carry no message, so the class name is used instead.
      ApiResult.NetworkError(error.message ?: error.javaClass.simpleName)
    }
  }

  /**
   * Prefers the error field of a JSON body. A non-JSON body, or one without that field, yields its
   * first 160 characters, so an HTML error page is shown truncated.
   */
  private fun apiError(text: String): String {
    val message = runCatching { JSONObject(text).optString("error") }.getOrNull()
    return if (message.isNullOrBlank()) text.take(160) else message
  }

  /**
   * Returns the code field only when the body is JSON with a non-blank code. Otherwise it returns
   * null.
   */
  private fun apiCode(text: String): String? =
    runCatching { JSONObject(text).optString("code") }.getOrNull()?.takeIf { it.isNotBlank() }

  /**
   * Each list reads its array with optJSONArray, which returns null when the key is absent. The
   * objects() helper is then called on that nullable result.
   */
  private fun parseWorkspace(raw: JSONObject): WorkspaceData {
    val tasks = raw.optJSONArray("tasks").objects().map(::parseTask)
    // Approval and agent ids accept both camelCase and snake_case keys. The first non-null result
    // wins, in the listed order.
    val notifications = raw.optJSONArray("notifications").objects().map { item ->
      NotificationItem(
        id = item.optString("id"),
        title = item.optString("title").ifBlank { "通知" },
        body = item.optString("body"),
        read = item.optBoolean("read", false),
        taskId = item.stringOrNull("taskId"),
        createdAt = item.stringOrNull("createdAt"),
        approvalId = item.stringOrNull("approvalId")
          ?: item.stringOrNull("approval_id")
          ?: item.stringOrNull("actionId")
          ?: item.stringOrNull("action_id"),
        agentId = item.stringOrNull("agentId") ?: item.stringOrNull("agent_id"),
      )
    }
    // intervalMinutes defaults to 0 when the key is absent or not numeric.
    val monitors = raw.optJSONArray("monitors").objects().map { item ->
      MonitorItem(
        id = item.optString("id"),
        title = item.optString("title").ifBlank { "监控项" },
        url = item.optString("url"),
        status = item.optString("status"),
        intervalMinutes = item.optInt("intervalMinutes", 0),
        nextCheckAt = item.stringOrNull("nextCheckAt"),
      )
    }
    val artifacts = raw.optJSONArray("artifacts").objects().map { item ->
      ArtifactItem(
        id = item.optString("id"),
        title = item.optString("title").ifBlank { "产物" },
        summary = item.stringOrNull("summary"),
        kind = item.optString("kind"),
      )
    }
    // The identity name falls back to the product name when the identity object or its name is
    // missing or blank.
    val identity = raw.optJSONObject("identity")?.optString("name").orEmpty().ifBlank { "煜办" }
    // Actions and mail are parsed from the same raw object, so one reply fills every section of
    // WorkspaceData.
    return WorkspaceData(tasks, notifications, monitors, artifacts, identity, parseActions(raw), parseMail(raw))
  }

  private fun parseMail(raw: JSONObject): List<MailItem> {
    // mail 可能平铺在顶层，也可能包在 workspace 里；files 只取顶层。
    val mailArr = raw.optJSONArray("mail") ?: raw.optJSONObject("workspace")?.optJSONArray("mail") ?: return emptyList()
    // Files without an id are dropped, and the rest are keyed by id. With associateBy, a duplicate
    // id keeps the last entry. A missing mime type defaults to PDF.
    val files =
      raw.optJSONArray("files").objects().mapNotNull { file ->
        val fileId = file.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
        MailAttachment(
          id = fileId,
          name = file.optString("name").ifBlank { file.optString("title") },
          mimeType = file.optString("mimeType").ifBlank { "application/pdf" },
          size = file.optLong("size", 0L),
          url = file.optString("url"),
        )
      }.associateBy { it.id }
    // Mail entries without an id are dropped by parseMailItem.
    return mailArr.objects().mapNotNull { mail -> parseMailItem(mail, files) }
  }

  /**
   * files defaults to empty, which is what mailThread relies on by passing none.
   */
  private fun parseMailItem(m: JSONObject, files: Map<String, MailAttachment> = emptyMap()): MailItem? {
    // An id is required. Entries without one return null and are filtered out by the callers.
    val id = m.optString("id").takeIf { it.isNotBlank() } ?: return null
    val from = m.optString("from")
    // Attachment ids drive both derived lists below, so attachments, attachmentNames and
    // attachmentFiles always share length and order.
    val attachmentIds = m.optJSONArray("attachments").strings()
    // threadId falls back to the mail's own id, so an unthreaded mail forms its own thread. sender
    // falls back to from.
    return MailItem(
      id = id,
      threadId = m.optString("threadId").ifBlank { id },
      sender = m.optString("sender").ifBlank { from },
      from = from,
      to = m.optJSONArray("to").strings(),
      subject = m.optString("subject").ifBlank { "（无主题）" },
      body = m.optString("body"),
      date = m.optString("date"),
      unread = m.optBoolean("unread", false),
      label = m.optString("label"),
      attachments = attachmentIds,
      messageId = m.stringOrNull("messageId"),
      attachmentNames = attachmentIds.map { files[it]?.name.orEmpty() },
      attachmentFiles = attachmentIds.map { files[it] ?: MailAttachment(it, "附件", "application/octet-stream", 0, "") },
    )
  }

  /**
   * Drafts require an id. Recipient lists and attachment ids are read through strings() on arrays
   * that may be missing.
   */
  private fun parseDraft(d: JSONObject): DraftItem? {
    val id = d.optString("id").takeIf { it.isNotBlank() } ?: return null
    return DraftItem(
      id = id,
      to = d.optJSONArray("to").strings(),
      cc = d.optJSONArray("cc").strings(),
      bcc = d.optJSONArray("bcc").strings(),
      subject = d.optString("subject").ifBlank { "（无主题）" },
      body = d.optString("body"),
      attachmentIds = d.optJSONArray("attachmentIds").strings(),
      createdAt = d.stringOrNull("createdAt"),
      threadId = d.stringOrNull("threadId"),
      replyToMessageId = d.stringOrNull("replyToMessageId"),
    )
  }

  /**
   * Accepts counts nested under result or at top level. processed comes from processed, then ok,
   * then the requested count.
   */
  internal fun parseBulk(raw: JSONObject, requested: Int): BulkOutcome {
    val obj = raw.optJSONObject("result") ?: raw
    // With requested = 3: {"ok":true} gives 3, {"ok":false} gives 0, {"processed":["a","b"]} gives
    // 2, and {} gives 3.
    val processed = parseBulkCount(obj, requested, "processed") ?: parseBulkCount(obj, requested, "ok") ?: requested
    val skipped = parseBulkCount(obj, requested, "skipped") ?: 0
    // Ids prefer the explicit *Ids key. When that yields nothing, the count key is read again as a
    // list, so skipped:["a"] gives both a count of 1 and the ids [a].
    val processedIds = parseBulkIds(obj, "processedIds").ifEmpty { parseBulkIds(obj, "processed") }
    val skippedIds = parseBulkIds(obj, "skippedIds").ifEmpty { parseBulkIds(obj, "skipped") }
    return BulkOutcome(processed, skipped, processedIds, skippedIds)
  }

  /**
   * A Number is truncated to Int and an array counts its items. A boolean means all or none of the
   * requested ids. Any other type leaves the count undecided as null.
   */
  private fun parseBulkCount(obj: JSONObject, requested: Int, key: String): Int? = when (val value = obj.opt(key)) {
    is Number -> value.toInt()
    is JSONArray -> value.length()
    is Boolean -> if (value) requested else 0
    else -> null
  }

  /**
   * Keeps non-blank string ids and the id of object entries. Other element types are skipped.
   */
  private fun parseBulkIds(obj: JSONObject, key: String): List<String> {
    val array = obj.optJSONArray(key) ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
      when (val item = array.opt(index)) {
        is String -> item.takeIf { it.isNotBlank() }
        is JSONObject -> item.optString("id").takeIf { it.isNotBlank() }
        else -> null
      }
    }
  }

  /**
   * Counts default to 0 when absent. Per-id results come from parseMailResults.
   */
  internal fun parseMailDelete(o: JSONObject): MailDeleteOutcome = MailDeleteOutcome(
    deleted = o.optInt("deleted", 0),
    skipped = o.optInt("skipped", 0),
    errors = o.optJSONArray("errors").strings(),
    results = parseMailResults(o),
  )

  /**
   * Same layout as parseMailDelete, with read in place of deleted.
   */
  internal fun parseMailRead(o: JSONObject): MailReadOutcome = MailReadOutcome(
    read = o.optInt("read", 0),
    skipped = o.optInt("skipped", 0),
    errors = o.optJSONArray("errors").strings(),
    results = parseMailResults(o),
  )

  /**
   * Results without an id are dropped. ok defaults to false, so a result missing the flag counts
   * as failed.
   */
  private fun parseMailResults(o: JSONObject): List<MailActionResult> = o.optJSONArray("results").objects().mapNotNull { r ->
    val id = r.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
    MailActionResult(
      id = id,
      ok = r.optBoolean("ok", false),
      status = r.optString("status"),
      reason = r.stringOrNull("reason"),
    )
  }

  /**
   * Looks for actions at top level, then under workspace. No array means no actions.
   */
  private fun parseActions(raw: JSONObject): List<ActionItem> {
    val arr = raw.optJSONArray("actions") ?: raw.optJSONObject("workspace")?.optJSONArray("actions") ?: return emptyList()
    return arr.objects().mapNotNull { item ->
      val id = item.optString("id").ifBlank { item.optString("actionId") }
      if (id.isBlank()) return@mapNotNull null
      // The summary prefers text derived from the data object, and only then the item's own
      // summary field.
      ActionItem(
        id = id,
        hash = item.optString("hash"),
        title = item.optString("title").ifBlank { "待确认操作" },
        kind = item.optString("kind"),
        summary = actionSummary(item.optJSONObject("data")) ?: item.stringOrNull("summary"),
        status = item.optString("status"),
        taskId = item.stringOrNull("taskId") ?: item.stringOrNull("task_id"),
      )
    }
  }

  /**
   * Picks the first non-empty value among the candidate keys, in this order, truncated to 400
   * characters.
   */
  private fun actionSummary(data: JSONObject?): String? {
    if (data == null) return null
    val candidates = listOf(
      "summary", "description", "detail", "preview", "text", "body",
      "command", "path", "url", "title",
    )
    for (key in candidates) {
      val value = data.optString(key).trim()
      // The literal text null is skipped, since optString renders a JSON null that way.
      if (value.isNotEmpty() && value != "null") return value.take(400)
    }
    // When no candidate matched, the whole object's JSON text is used. {}, at two characters,
    // counts as nothing.
    val fallback = data.toString()
    return if (fallback.length <= 2) null else fallback.take(400)
  }

  /**
   * Events may be objects or bare strings. A string becomes a title-only event, and other element
   * types are dropped.
   */
  private fun parseEvents(arr: JSONArray?): List<TaskEvent> {
    if (arr == null) return emptyList()
    return (0 until arr.length()).mapNotNull { index ->
      when (val item = arr.opt(index)) {
        is JSONObject -> TaskEvent(
          title = item.optString("title").ifBlank {
            // The title falls back through message and label to a generic label, so object events
            // never have a blank title.
            item.optString("message").ifBlank { item.optString("label").ifBlank { "过程记录" } }
          },
          detail = item.stringOrNull("detail")
            ?: item.stringOrNull("body")
            ?: item.stringOrNull("text"),
          at = item.stringOrNull("at")
            ?: item.stringOrNull("time")
            ?: item.stringOrNull("createdAt"),
          status = item.stringOrNull("status"),
        )
        is String -> item.takeIf { it.isNotBlank() }?.let { TaskEvent(it, null, null, null) }
        else -> null
      }
    }
  }

  /**
   * Optional fields are read with stringOrNull. The id is not checked here, so a task without an
   * id key gets an empty id.
   */
  internal fun parseTask(t: JSONObject): TaskItem = TaskItem(
    id = t.optString("id"),
    title = t.optString("title").ifBlank { "未命名任务" },
    status = t.optString("status"),
    kind = t.optString("kind"),
    prompt = t.optString("prompt"),
    // 结果文本统一脱转义。
    result = t.stringOrNull("result")?.let(::normalizeEscapedText),
    error = t.stringOrNull("error"),
    plan = t.optJSONArray("plan").objects().map { step ->
      TaskStep(step.optString("title"), step.optString("status"))
    },
    createdAt = t.stringOrNull("createdAt"),
    updatedAt = t.stringOrNull("updatedAt"),
    nextRunAt = t.stringOrNull("nextRunAt"),
    artifactIds = t.optJSONArray("artifactIds").strings(),
    // 优先顶层 question，其次 input.question / pendingInput.question
    question =
      t.stringOrNull("question")
        ?: t.optJSONObject("input")?.stringOrNull("question")
        ?: t.optJSONObject("pendingInput")?.stringOrNull("question"),
    // 优先顶层 actionId，其次 pendingAction.id / pendingActionId
    actionId =
      t.stringOrNull("actionId")
        ?: t.optJSONObject("pendingAction")?.stringOrNull("id")
        ?: t.stringOrNull("pendingActionId"),
    events = parseEvents(t.optJSONArray("events")),
    reminderAt = parseReminderAt(t),
    reminderNote = parseReminderNote(t),
    evidence = parseEvidence(t.optJSONArray("evidence")),
    agentId = t.stringOrNull("agentId") ?: t.stringOrNull("agent_id"),
  )

  /**
   * 解析结构化 evidence 数组，每条是 `{ id, url, kind, title?, excerpt? }`。
   * url 为空的条目跳过；无 evidence 字段时返回空列表。
   */
  private fun parseEvidence(arr: JSONArray?): List<TaskEvidence> {
    // A missing evidence array yields an empty list.
    if (arr == null) return emptyList()
    return (0 until arr.length()).mapNotNull { index ->
      val e = arr.optJSONObject(index) ?: return@mapNotNull null
      // The url is trimmed before the blank check, so whitespace-only urls are skipped too.
      val url = e.optString("url").trim()
      if (url.isBlank()) return@mapNotNull null
      TaskEvidence(
        id = e.stringOrNull("id"),
        url = url,
        kind = e.stringOrNull("kind"),
        title = e.stringOrNull("title"),
        excerpt = e.stringOrNull("excerpt"),
      )
    }
  }

  /**
   * 优先顶层 `reminderAt`，其次 `input.reminderAt`，再其次 `input.reminder`
   * （字符串，或含 at/time/scheduledAt/nextRunAt 的对象）。无提醒返回 null。
   */
  private fun parseReminderAt(t: JSONObject): String? {
    // Each early return stops at the first source present. The reminder value is searched only
    // when both reminderAt keys are absent.
    t.stringOrNull("reminderAt")?.let { return it }
    val input = t.optJSONObject("input") ?: return null
    input.stringOrNull("reminderAt")?.let { return it }
    // reminder may be a string or an object. Any other type gives null.
    val reminder = input.opt("reminder")
    return when (reminder) {
      is String -> reminder.takeIf { it.isNotBlank() }
      is JSONObject ->
        reminder.stringOrNull("at")
          ?: reminder.stringOrNull("time")
          ?: reminder.stringOrNull("scheduledAt")
          ?: reminder.stringOrNull("nextRunAt")
      else -> null
    }
  }

  /** 提醒备注：取 `input.reminder` 对象的 note，其次 text。 */
  private fun parseReminderNote(t: JSONObject): String? {
    // Only an object-form reminder can carry a note. A string reminder yields a time from
    // parseReminderAt but no note here.
    val input = t.optJSONObject("input") ?: return null
    val reminder = input.opt("reminder")
    if (reminder is JSONObject) {
      return reminder.stringOrNull("note") ?: reminder.stringOrNull("text")
    }
    return null
  }

  // === Agent 工作台 ===

  suspend fun agents(): ApiResult<AgentsPayload> = withContext(Dispatchers.IO) {
    // Parsing is delegated to AgentParsers, and any exception it throws becomes a NetworkError.
    when (val result = call("/api/agents")) {
      is ApiResult.Ok -> runCatching { AgentParsers.agents(result.value) }
        .fold({ ApiResult.Ok(it) }) { ApiResult.NetworkError("Agent 名单无法解析：${it.message}") }
      is ApiResult.Unauthorized -> result
      is ApiResult.HttpError -> result
      is ApiResult.NetworkError -> result
      ApiResult.NoToken -> ApiResult.NoToken
    }
  }

  suspend fun agent(id: String): ApiResult<AgentDetail> = withContext(Dispatchers.IO) {
    // AgentParsers.agentDetail may return null. That is reported as a missing id rather than as
    // Ok.
    when (val result = call("/api/agents/${Uri.encode(id)}")) {
      is ApiResult.Ok -> runCatching { AgentParsers.agentDetail(result.value) }.fold(
        { detail ->
          if (detail == null) ApiResult.NetworkError("Agent 详情缺少 id") else ApiResult.Ok(detail)
        },
        { ApiResult.NetworkError("Agent 详情无法解析：${it.message}") },
      )
      is ApiResult.Unauthorized -> result
      is ApiResult.HttpError -> result
      is ApiResult.NetworkError -> result
      ApiResult.NoToken -> ApiResult.NoToken
    }
  }

  suspend fun agentTasks(agentId: String, limit: Int = 30): ApiResult<List<TaskItem>> = withContext(Dispatchers.IO) {
    // agentId is URL-encoded, and limit is clamped to 1..200 before going into the query.
    val query = "?agentId=${Uri.encode(agentId)}&limit=${limit.coerceIn(1, 200)}"
    when (val result = call("/api/agent/tasks$query")) {
      is ApiResult.Ok -> runCatching {
        result.value.optJSONArray("tasks").objects().map(::parseTask)
      }.fold({ ApiResult.Ok(it) }) { ApiResult.NetworkError("Agent 任务无法解析：${it.message}") }
      is ApiResult.Unauthorized -> result
      is ApiResult.HttpError -> result
      is ApiResult.NetworkError -> result
      ApiResult.NoToken -> ApiResult.NoToken
    }
  }

  /** 审批列表：GET /api/approvals?status=&agentId=；status 默认 pending。 */
  suspend fun approvals(agentId: String?, status: String = "pending"): ApiResult<List<ApprovalRequest>> = withContext(Dispatchers.IO) {
    // status is always sent, even when blank. agentId is sent only when non-blank.
    val query =
      buildString {
        append("?status=").append(Uri.encode(status))
        if (!agentId.isNullOrBlank()) append("&agentId=").append(Uri.encode(agentId))
      }
    when (val result = call("/api/approvals$query")) {
      is ApiResult.Ok -> runCatching { AgentParsers.approvals(result.value) }
        .fold({ ApiResult.Ok(it) }) { ApiResult.NetworkError("审批列表无法解析：${it.message}") }
      is ApiResult.Unauthorized -> result
      is ApiResult.HttpError -> result
      is ApiResult.NetworkError -> result
      ApiResult.NoToken -> ApiResult.NoToken
    }
  }

  /**
   * The token parameter is the approval's own token, sent in the body. It is separate from the
   * bearer token that callParsed adds.
   */
  suspend fun approveApproval(id: String, token: String, note: String = ""): ApiResult<ApprovalSnapshot> = withContext(Dispatchers.IO) {
    when (val result = call("/api/approvals/${Uri.encode(id)}/approve", method = "POST", body = JSONObject().put("token", token).put("note", note))) {
      is ApiResult.Ok -> runCatching { AgentParsers.approvalSnapshot(result.value) }
        .fold({ ApiResult.Ok(it) }) { ApiResult.NetworkError("审批结果无法解析：${it.message}") }
      is ApiResult.Unauthorized -> result
      is ApiResult.HttpError -> result
      is ApiResult.NetworkError -> result
      ApiResult.NoToken -> ApiResult.NoToken
    }
  }

  /**
   * Mirrors approveApproval, sending reason instead of note.
   */
  suspend fun rejectApproval(id: String, token: String, reason: String = ""): ApiResult<ApprovalSnapshot> = withContext(Dispatchers.IO) {
    when (val result = call("/api/approvals/${Uri.encode(id)}/reject", method = "POST", body = JSONObject().put("token", token).put("reason", reason))) {
      is ApiResult.Ok -> runCatching { AgentParsers.approvalSnapshot(result.value) }
        .fold({ ApiResult.Ok(it) }) { ApiResult.NetworkError("审批结果无法解析：${it.message}") }
      is ApiResult.Unauthorized -> result
      is ApiResult.HttpError -> result
      is ApiResult.NetworkError -> result
      ApiResult.NoToken -> ApiResult.NoToken
    }
  }

  /** Agent 资料：只读浏览文件列表。 */
  suspend fun agentFiles(agentId: String, path: String = ""): ApiResult<List<AgentFileEntry>> = withContext(Dispatchers.IO) {
    // An empty path is still sent as path=, so the parameter is always present in the query.
    val query = "?agentId=${Uri.encode(agentId)}&path=${Uri.encode(path)}"
    when (val result = call("/api/files$query")) {
      is ApiResult.Ok -> runCatching { AgentParsers.files(result.value) }
        .fold({ ApiResult.Ok(it) }) { ApiResult.NetworkError("Agent 资料无法解析：${it.message}") }
      is ApiResult.Unauthorized -> result
      is ApiResult.HttpError -> result
      is ApiResult.NetworkError -> result
      ApiResult.NoToken -> ApiResult.NoToken
    }
  }

  /** 过程审计：GET /api/audit?agentId=&limit=&taskId=。 */
  suspend fun audit(agentId: String, taskId: String? = null, limit: Int = 100): ApiResult<List<AuditEntry>> = withContext(Dispatchers.IO) {
    val query =
      buildString {
        append("?agentId=").append(Uri.encode(agentId))
        // Clamped, so 500 becomes 200. taskId is added only when non-blank.
        append("&limit=").append(limit.coerceIn(1, 200))
        if (!taskId.isNullOrBlank()) append("&taskId=").append(Uri.encode(taskId))
      }
    when (val result = call("/api/audit$query")) {
      is ApiResult.Ok -> runCatching { AgentParsers.audit(result.value) }
        .fold({ ApiResult.Ok(it) }) { ApiResult.NetworkError("审计数据无法解析：${it.message}") }
      is ApiResult.Unauthorized -> result
      is ApiResult.HttpError -> result
      is ApiResult.NetworkError -> result
      ApiResult.NoToken -> ApiResult.NoToken
    }
  }

  /** 模型档：GET /api/models/tiers。 */
  suspend fun modelTiers(): ApiResult<List<ModelTierInfo>> = withContext(Dispatchers.IO) {
    // The reply is parsed by AgentParsers.tiers.
    when (val result = call("/api/models/tiers")) {
      is ApiResult.Ok -> runCatching { AgentParsers.tiers(result.value) }
        .fold({ ApiResult.Ok(it) }) { ApiResult.NetworkError("模型档无法解析：${it.message}") }
      is ApiResult.Unauthorized -> result
      is ApiResult.HttpError -> result
      is ApiResult.NetworkError -> result
      ApiResult.NoToken -> ApiResult.NoToken
    }
  }

  /** PATCH /api/agents/{id}，请求体由调用方组装。 */
  suspend fun patchAgent(id: String, body: JSONObject): ApiResult<AgentSummary> = withContext(Dispatchers.IO) {
    // PATCH always carries the caller's body, which OkHttp requires for PATCH. A null summary from
    // the parser is reported as a missing id.
    when (val result = call("/api/agents/${Uri.encode(id)}", method = "PATCH", body = body)) {
      is ApiResult.Ok -> runCatching { AgentParsers.agent(result.value) }.fold(
        { summary ->
          if (summary == null) ApiResult.NetworkError("Agent 返回缺少 id") else ApiResult.Ok(summary)
        },
        { ApiResult.NetworkError("Agent 数据无法解析：${it.message}") },
      )
      is ApiResult.Unauthorized -> result
      is ApiResult.HttpError -> result
      is ApiResult.NetworkError -> result
      ApiResult.NoToken -> ApiResult.NoToken
    }
  }
}
