/*
 * Keeps chat conversations in a local database and exposes the selected conversation, its visible
 * message window, the session list and status flags as state flows for the UI. Public calls launch
 * work on a one-thread scope, so jobs that read or change currentId, boundSessionId and the paging
 * cursor never run in parallel, though they can interleave at suspension points. Sending, polling
 * and server deletes run on a separate IO scope. On construction, restore imports old
 * SharedPreferences history, picks the current and bound conversations, and loads the newest page
 * before it sets ready and syncs. A send writes a user line and a pending assistant placeholder;
 * the task's later statuses are written back into that placeholder.
 */
package app.garvimex.yuban

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * onWorkspaceChanged is called once when polling ends on a final or waiting task status; the
 * database defaults to the instance returned by YubanChatDatabase.get(context).
 */
class YuBanChatStore(
    context: Context,
    private val api: YuBanApi,
    private val database: YubanChatDatabase = YubanChatDatabase.get(context),
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val onWorkspaceChanged: () -> Unit = {},
) {
    // Holds the selected conversation id, the bound remote-session conversation id, the migration
    // flag and the old JSON history that migrateFromPrefs reads.
    private val prefs = context.getSharedPreferences("yuban_chat", Context.MODE_PRIVATE)
    private val dao = database.chat()
    // Runs the store's work one job at a time on a single IO thread.
    private val storeDispatcher = io.limitedParallelism(1)
    // Keeps a failed job from taking down the store's scopes.
    private val crashGuard = CoroutineExceptionHandler { _, _ -> }
    // Because the parent is a SupervisorJob, one failed child leaves the other jobs on this scope
    // running.
    private val scope = CoroutineScope(SupervisorJob() + storeDispatcher + crashGuard)
    // Network work runs on its own scope, apart from the store's single-thread dispatcher.
    private val networkScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + crashGuard)
    // An empty id means nothing is selected; loadWindow and sync return early on a blank id, and
    // send and clear do nothing.
    private var currentId: String = ""
    // Only this conversation is ever synced with the server; it is persisted under
    // KEY_REMOTE_SESSION so it survives restarts.
    private var boundSessionId: String? = null
    // Timestamp and seq of the oldest row in the visible window, used as the loadOlder cursor;
    // null makes loadOlder return 0.
    private var windowOldest: Pair<Long, Long>? = null
    // Set once loadOlder has prepended rows, so refreshAfterSync appends new messages instead of
    // reloading the newest page and dropping the older pages.
    private var pagedOlder = false
    // messages holds the visible window oldest-first, sessionList the rows as the DAO orders them,
    // and currentSession mirrors currentId.
    val messages = MutableStateFlow<List<ChatMessage>>(emptyList()); val sessionList = MutableStateFlow<List<ChatSessionSummary>>(emptyList()); val currentSession = MutableStateFlow("")
    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending
    // Runtime-only set of sessions whose agent is still running.
    private val _running = MutableStateFlow<Set<String>>(emptySet())
    // markRunning and clearRunning are called from both scopes, and each does a read, a set plus
    // or minus, then a write, so this lock keeps one update from overwriting another.
    private val runningLock = Any()
    val runningSessions: StateFlow<Set<String>> = _running
    // Set while loadOlder runs; a second call that arrives meanwhile returns 0 at once.
    val loadingOlder = MutableStateFlow(false)
    val hasMoreOlder = MutableStateFlow(false)
    val syncing = MutableStateFlow(false)
    // Latest sync notice for the UI, or null when there is none.
    val syncNotice = MutableStateFlow<String?>(null)
    // Becomes true after restore has shown the cached window and before the first sync is
    // attempted.
    val ready = MutableStateFlow(false)
    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    val conversations: StateFlow<List<Conversation>> = _conversations
    private val _loadingMessages = MutableStateFlow(false)
    val loadingMessages: StateFlow<Boolean> = _loadingMessages
    private val _loadingEarlier = MutableStateFlow(false)
    val loadingEarlier: StateFlow<Boolean> = _loadingEarlier
    private val _hasEarlier = MutableStateFlow(false)
    val hasEarlier: StateFlow<Boolean> = _hasEarlier
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error
    private val _info = MutableStateFlow<String?>(null)
    val info: StateFlow<String?> = _info

    // PAGE_SIZE caps both the window and each incremental fetch at 30 rows. SYNC_TTL_MS is 120000
    // ms. Polls come every 2000 ms for up to 180000 ms, so a task is checked at most 90 times.
    // KEY_CURRENT and KEY_ROOM_CURRENT hold the same string, so the id migrateFromPrefs saves is
    // the one restore reads back.
    private companion object {
        const val KEY_CURRENT = "room_current"
        const val KEY_REMOTE_SESSION = "room_remote_session"
        const val KEY_MIGRATED = "room_migrated"
        const val PAGE_SIZE = 30
        const val FULL_CACHE_TTL_MS = 2 * 60_000L
        const val OLDER_BATCH = 30
        const val SYNC_TTL_MS = 2 * 60 * 1000L
        const val TASK_POLL_WINDOW_MS = 180_000L
        const val TASK_POLL_INTERVAL_MS = 2_000L
        const val KEY_ROOM_MIGRATED = "room_migrated"
        const val KEY_ROOM_CURRENT = "room_current"
        const val KEY_SESSIONS = "sessions"
        const val KEY_ITEMS = "items"
    }

    // Restore is queued on the store scope, so jobs launched by later calls cannot run in parallel
    // with it.
    init { scope.launch { restore() } }

    private suspend fun restore() {
        // The local transcript is loaded before syncing with the server.
        // One-time import of the old SharedPreferences history when the
        // database has no conversations yet.
        if (dao.conversations().isEmpty()) migrateFromPrefs()
        // Read after migration, so a selection written by migrateFromPrefs is picked up here.
        val savedCurrent = prefs.getString(KEY_CURRENT, null).orEmpty()
        // Ensures at least one row exists, so the lists below are never empty and currentId is
        // non-blank after restore.
        if (dao.conversations().isEmpty()) createSessionRow()
        val restored = dao.conversations()
        // The stored bound id is kept only while its row still exists; otherwise the row with the
        // most messages is bound. With counts 3 and 12, the 12-message row wins.
        val remote = prefs.getString(KEY_REMOTE_SESSION, null)
            ?.takeIf { id -> restored.any { it.id == id } }
            ?: restored.maxByOrNull { it.messageCount }?.id // 兜底：取消息最多的会话
        boundSessionId = remote
        // Persisting the fallback choice keeps the same conversation bound on the next launch.
        remote?.let { prefs.edit().putString(KEY_REMOTE_SESSION, it).apply() }
        // Keep the saved selection while its row still exists, otherwise fall
        // back to the first conversation.
        currentId = (if (savedCurrent in restored.map { it.id }) savedCurrent else null)
            ?: restored.firstOrNull()?.id.orEmpty()
        currentSession.value = currentId
        publishSessions()
        publishSending()
        // The cache is shown and ready is set before the network sync, so the UI never waits on
        // the server for the first paint.
        loadWindow(currentId)
        ready.value = true
        sync(currentId, force = false)
    }

    fun newSession() {
        scope.launch {
            val current = dao.conversation(currentId)
            // Reuse the current conversation while it is empty and not running.
            if (current != null && dao.count(currentId) == 0 && currentId !in _running.value) {
                publishSending(); return@launch
            }
            // The new row is not bound, so sync skips it unless send binds it while no other
            // conversation is bound.
            val row = createSessionRow()
            currentId = row.id
            currentSession.value = currentId
            publishSending()
            prefs.edit().putString(KEY_CURRENT, currentId).apply()
            // The new row has no messages, so the window is reset by hand and loadWindow is not
            // called.
            windowOldest = null
            pagedOlder = false
            messages.value = emptyList()
            hasMoreOlder.value = false
            syncNotice.value = null
            publishSessions()
        }
    }

    private suspend fun createSessionRow(): YubanConversationEntity {
        val now = System.currentTimeMillis()
        val entity = YubanConversationEntity(
            id = UUID.randomUUID().toString(),
            title = "新会话",
            updatedAt = now,
        )
        dao.upsertConversation(entity)
        return entity
    }

    fun selectSession(id: String) {
        // Checked on the caller's thread before any job is launched. Re-selecting the current id
        // keeps its older pages loaded.
        if (id == currentId) return
        scope.launch {
            // An id with no row is ignored, which leaves the current selection unchanged.
            if (dao.conversation(id) == null) return@launch
            currentId = id
            currentSession.value = id
            prefs.edit().putString(KEY_CURRENT, id).apply()
            // The cursor is reset before loadWindow so the old conversation's position cannot leak
            // into the new one.
            windowOldest = null
            pagedOlder = false
            syncNotice.value = null
            publishSending()
            publishSessions()
            loadWindow(id)
            sync(id, force = false)
        }
    }

    fun deleteSession(id: String) {
        scope.launch {
            // Messages are removed before their conversation row.
            dao.deleteMessages(id)
            dao.deleteConversation(id)
            // Deleting the bound conversation unbinds it, so sync stops contacting the server
            // until send binds another conversation.
            if (boundSessionId == id) {
                boundSessionId = null
                prefs.edit().remove(KEY_REMOTE_SESSION).apply()
            }
            val remaining = dao.conversations()
            // With no rows left, a fresh one is created. If the deleted row was current, the first
            // remaining row takes its place; otherwise the selection stays. Deleting current A
            // with B and C left selects B.
            currentId = if (remaining.isEmpty()) createSessionRow().id else if (currentId == id) remaining.first().id else currentId
            currentSession.value = currentId
            prefs.edit().putString(KEY_CURRENT, currentId).apply()
            windowOldest = null
            pagedOlder = false
            messages.value = emptyList()
            hasMoreOlder.value = false
            publishSending()
            publishSessions()
            // currentId stays blank when the home surface was showing and other rows remain, so
            // nothing is loaded.
            if (currentId.isNotBlank()) {
                loadWindow(currentId)
                sync(currentId, force = false)
            }
        }
    }

    fun refresh() {
        // Forcing only skips the TTL check; a conversation that is not bound is still not synced.
        scope.launch { sync(currentId, force = true) }
    }

    fun close() {
        // Cancelling the network scope also cancels dispatch jobs, whose finally blocks still
        // clear the running flag. Calls made after this launch nothing.
        scope.cancel()
        networkScope.cancel()
    }

    private fun markRunning(conversationId: String) {
        synchronized(runningLock) {
            _running.value = _running.value + conversationId
            publishSending()
        }
    }

    private fun clearRunning(conversationId: String) {
        synchronized(runningLock) {
            _running.value = _running.value - conversationId
            publishSending()
        }
    }

    private fun publishSending() {
        // The flag reflects only the selected conversation. If A is running and B is selected,
        // sending is false until A is selected again.
        _sending.value = currentId.isNotBlank() && currentId in _running.value
    }

    private suspend fun loadWindow(conversationId: String) {
        if (conversationId.isBlank()) return
        pagedOlder = false
        // 取最新一页再翻成正序展示。
        val latest = dao.latest(conversationId, PAGE_SIZE)
        val oldest = latest.lastOrNull()
        // An empty conversation leaves the cursor null, which makes hasMoreOlder false below.
        windowOldest = oldest?.let { it.timestamp to it.seq }
        messages.value = latest.asReversed().map { it.toChat() }
        hasMoreOlder.value = windowOldest?.let {
            dao.olderCount(conversationId, it.first, it.second) > 0
        } == true
    }


    /** Prepends the next page of older messages to [messages] and returns how many were added. */
    suspend fun loadOlder(): Int = withContext(storeDispatcher) {
        val conversationId = currentId
        val (oldestTs, oldestSeq) = windowOldest ?: return@withContext 0
        if (conversationId.isBlank() || loadingOlder.value) return@withContext 0
        loadingOlder.value = true
        try {
            // Local rows are used first; the server is only asked when the cache has nothing older
            // than the cursor.
            var rows = dao.older(conversationId, oldestTs, oldestSeq, OLDER_BATCH)
            if (rows.isEmpty()) {
                // Nothing older is cached locally; try the server.
                rows = fetchOlderFromServer(conversationId, oldestTs, oldestSeq)
            }
            if (rows.isEmpty()) {
                hasMoreOlder.value = false
                return@withContext 0
            }
            pagedOlder = true
            val older = rows.asReversed().map { it.toChat() }
            // Older rows are prepended, so the list stays in oldest-first order.
            messages.value = older + messages.value
            // The rows arrive newest-first, so the last one is the new oldest point of the window.
            windowOldest = rows.last().let { it.timestamp to it.seq }
            // Derive "more" from the store's real depth at the advanced cursor.
            val (nextTs, nextSeq) = windowOldest!!
            hasMoreOlder.value = dao.olderCount(conversationId, nextTs, nextSeq) > 0
            rows.size
        } finally {
            loadingOlder.value = false
        }
    }

    private suspend fun fetchOlderFromServer(
        conversationId: String,
        oldestTs: Long,
        oldestSeq: Long,
    ): List<YubanMessageEntity> {
        // Conversations without a remote id have nothing to page from, so they report no older
        // rows.
        val conversation = dao.conversation(conversationId) ?: return emptyList()
        val remoteId = conversation.remoteId ?: return emptyList()
        // Page from the oldest synced point, or from the window cursor if nothing
        // has been synced yet.
        val cursor = conversation.oldestSyncedAt.takeIf { it > 0L } ?: oldestTs
        val result = api.conversationMessages(remoteId, OLDER_BATCH, cursor)
        if (result !is ApiResult.Ok) return emptyList()
        val remote = result.value
        if (remote.isEmpty()) return emptyList()
        // seq restarts at 0 for each batch and only ranks messages within that batch.
        dao.upsertMessages(remote.mapIndexed { index, message -> message.toEntity(conversationId, index.toLong()) })
        updateCursors(
            conversationId = conversationId,
            timestamps = remote.map(RemoteChatMessage::timestamp),
            complete = conversation.fullyCached,
        )
        refreshSessions()
        // Re-reading with the original cursor returns only rows older than the window, even when
        // the server batch overlaps what is already shown.
        return dao.older(conversationId, oldestTs, oldestSeq, OLDER_BATCH)
    }

    private suspend fun sync(conversationId: String, force: Boolean) {
        if (conversationId.isBlank()) return
        // Load the cached conversation first.
        val cached = dao.conversation(conversationId) ?: return
        // Only the bound conversation is synced, so other conversations are shown from the local
        // cache alone.
        if (conversationId != boundSessionId) return
        // A row that is not fully cached is always stale. A fully cached row synced 100 s ago is
        // fresh (100000 < 120000) unless forced; after 130 s it is stale.
        val stale = force || !cached.fullyCached ||
            System.currentTimeMillis() - cached.lastSyncedAt >= SYNC_TTL_MS
        if (!stale) return

        syncing.value = true
        try {
            val apiId = cached.remoteId
            if (apiId == null) {
                // No remote id bound yet: fall back to a full snapshot.
                syncFull(conversationId); return
            }
            // Pull only what's newer than what we have.
            val since = cached.newestSyncedAt.takeIf { it > 0 }
            val window = PAGE_SIZE
            // At most PAGE_SIZE newer messages are pulled per sync.
            val result = api.conversationMessages(
                conversationId = apiId,
                limit = window,
                after = since,
            )
            when (result) {
                is ApiResult.Ok -> {
                    mergeRemote(conversationId, result.value, cached.fullyCached)
                    syncNotice.value = null
                }
                is ApiResult.HttpError -> {
                    // On 404 or 405, fall back to a full snapshot.
                    if (result.code == 404 || result.code == 405) {
                        syncFull(conversationId)
                    } else {
                        // Every other failure keeps the cached messages on screen and only sets a
                        // notice for the UI.
                        syncNotice.value = "同步失败：HTTP ${result.code}，正在显示本地缓存"
                    }
                }
                is ApiResult.Unauthorized -> syncNotice.value = "令牌失效，正在显示本地缓存"
                is ApiResult.NetworkError -> syncNotice.value = "离线：正在显示本地缓存"
                ApiResult.NoToken -> syncNotice.value = "还没填写令牌，正在显示本地缓存"
            }
        } finally {
            syncing.value = false
        }
    }

    /** Full snapshot fallback (initial load or incremental not supported). */
    private suspend fun syncFull(conversationId: String) {
        // The snapshot call takes no conversation id, and its contents are written into the given
        // local conversation.
        when (val snap = api.conversationSnapshot()) {
            is ApiResult.Ok -> {
                val cached = dao.conversation(conversationId) ?: return
                val conv = snap.value
                // Bind the snapshot's remote id if none is bound yet.
                val apiId = cached.remoteId ?: conv.id
                // An existing binding is never replaced, so an already-bound row keeps its remote
                // id even when the snapshot's id differs.
                if (cached.remoteId == null) dao.bindRemote(conversationId, apiId)

                val entities = conv.messages.mapIndexed { index, message ->
                    message.toEntity(conversationId, index.toLong())
                }
                if (entities.isNotEmpty()) dao.upsertMessages(entities)
                val now = System.currentTimeMillis()
                // The count is read after the upsert so it includes both new and existing rows. An
                // empty snapshot keeps the old cursor bounds, and the row is marked fully cached
                // either way.
                dao.markSynced(
                    conversationId,
                    syncedAt = now,
                    count = dao.count(conversationId),
                    oldest = conv.messages.minOfOrNull { it.timestamp } ?: cached.oldestSyncedAt,
                    newest = conv.messages.maxOfOrNull { it.timestamp } ?: cached.newestSyncedAt,
                    fullyCached = true,
                )
                syncNotice.value = null
                refreshSessions()
                // Notices, the session list and the visible window are updated only on success;
                // failures change the notice and nothing else.
                refreshAfterSync(conversationId)
            }
            is ApiResult.Unauthorized -> syncNotice.value = "令牌失效，正在显示本地缓存"
            is ApiResult.HttpError -> syncNotice.value = "同步失败：HTTP ${snap.code}，正在显示本地缓存"
            is ApiResult.NetworkError -> syncNotice.value = "离线：正在显示本地缓存"
            ApiResult.NoToken -> syncNotice.value = "还没填写令牌，正在显示本地缓存"
        }
    }

    private suspend fun mergeRemote(
        conversationId: String,
        list: List<RemoteChatMessage>,
        complete: Boolean
    ) {
        // An empty result writes nothing, including the sync time.
        if (list.isEmpty()) return
        dao.upsertMessages(list.mapIndexed { index, message ->
            message.toEntity(conversationId, index.toLong())
        })
        updateCursors(conversationId, list.map { it.timestamp }, complete)
        refreshSessions()
        refreshAfterSync(conversationId)
    }

    /** 维护本地已知闭区间。 */
    private suspend fun updateCursors(
        conversationId: String,
        timestamps: List<Long>,
        complete: Boolean
    ) {
        if (timestamps.isEmpty()) return
        val entity = dao.conversation(conversationId) ?: return
        val oldest = entity.oldestSyncedAt.takeIf { it > 0L }?.let { minOf(it, timestamps.min()) }
            ?: timestamps.min()
        val newest = entity.newestSyncedAt.takeIf { it > 0L }?.let { maxOf(it, timestamps.max()) }
            ?: timestamps.max()
        // The count comes from the database after the upsert, not from the batch size.
        dao.markSynced(
            conversationId, System.currentTimeMillis(), dao.count(conversationId),
            oldest, newest, complete
        )
    }

    private suspend fun refreshAfterSync(conversationId: String) {
        // A sync of a conversation that is not on screen only updates its rows and the session
        // list.
        if (conversationId != currentId) return
        // Without older pages loaded, the newest page is simply reloaded.
        if (messages.value.isEmpty() || !pagedOlder) {
            loadWindow(conversationId)
            return
        }
        // 已向前翻页时只追加比当前最后一条更新的消息。
        val newestLoaded = messages.value.lastOrNull()?.createdAt ?: return
        val newer = dao.latest(conversationId, PAGE_SIZE).asReversed()
            .filter { it.timestamp > newestLoaded }
        if (newer.isNotEmpty()) {
            messages.value = messages.value + newer.map { it.toChat() }
        }
    }

    fun send(text: String) {
        val clean = text.trim()
        val conversationId = currentId
        // These checks run on the caller's thread: blank text, no selection, or a task already
        // running in this conversation make the call do nothing.
        if (clean.isBlank() || conversationId.isBlank()) return
        if (_running.value.contains(conversationId)) return
        // The placeholder gets now + 1 and seq 1, so it orders after the user line, which has now
        // and seq 0.
        val now = System.currentTimeMillis()
        // 先写入用户消息和本地占位。
        val local = YubanMessageEntity(
            id = UUID.randomUUID().toString(),
            conversationId = conversationId,
            role = "user",
            content = clean,
            timestamp = now,
            seq = 0L
        )
        val pending = YubanMessageEntity(
            id = UUID.randomUUID().toString(),
            conversationId = conversationId,
            role = "assistant",
            content = "正在交给煜办处理…",
            timestamp = now + 1L,
            seq = 1L,
            pending = true
        )
        // Marked before the job is launched, so a second send on the same conversation is rejected
        // at once instead of racing the first.
        markRunning(conversationId)
        scope.launch {
            dao.upsertMessages(listOf(local, pending))
            // A conversation with no remote id becomes the bound one only while nothing else is
            // bound.
            dao.conversation(conversationId)?.let { entity ->
                if (entity.remoteId == null && boundSessionId == null) {
                    boundSessionId = conversationId
                    prefs.edit().putString("room_remote_session", conversationId).apply()
                }
            }
            if (currentId == conversationId) {
                // distinctBy drops duplicates in case the rows already reached the window.
                messages.value =
                    (messages.value + listOf(local.toChat(), pending.toChat())).distinctBy { it.id }
            }
            // Passes the first 20 characters as the candidate title for a row that had no messages
            // yet.
            touchConversation(conversationId, clean.take(20))
            networkScope.launch {
                val dispatch = sendDispatch(conversationId, clean, pending)
                // When sendDispatch returns null, three forced syncs follow at 1, 2 and 4 s to
                // pick up a reply.
                if (dispatch == null) refreshAfterReply(conversationId, backoff = true)
            }
        }
    }

    internal suspend fun dispatch(conversationId: String, text: String, replyId: String) {
        try {
            // The task title is a fixed prefix plus the first 18 characters of the text with
            // newlines flattened; the body wraps the full text in a fixed instruction.
            when (val r = api.createTask(
                "对话：${text.replace('\n', ' ').take(18)}",
                "这是用户在煜办里发来的一句话，请直接回答并给出可执行结果：\n$text"
            )) {
                ApiResult.NoToken -> fail(replyId, "还没有填写令牌。请到设置里填入煜办Bearer 令牌。")
                is ApiResult.Unauthorized -> fail(replyId, "令牌无效或已过期，请到设置重新填写。")
                is ApiResult.HttpError -> fail(replyId, "创建任务失败：HTTP ${r.code} ${r.message}")
                is ApiResult.NetworkError -> fail(replyId, "创建任务失败：${r.message}")
                is ApiResult.Ok -> {
                    // The task id is stored on the reply before polling, so the row still points
                    // at the task if polling ends early.
                    update(replyId) { it?.copy(text = "任务已创建，正在处理…", taskId = r.value) }
                    poll(r.value, replyId)
                }
            }
        } catch (e: Throwable) {
            // Cancellation is rethrown so closing the store ends the job without writing a failure
            // into the message.
            if (e is CancellationException) throw e
            fail(replyId, "处理失败：${e.message ?: e.javaClass.simpleName}")
        } finally {
            // Always runs, so the conversation accepts new sends again whatever the outcome.
            clearRunning(conversationId)
        }
    }

    fun clear() {
        scope.launch {
            // With nothing selected there is no conversation to clear.
            if (currentId.isBlank()) return@launch
            dao.deleteMessages(currentId)
            messages.value = emptyList()
            windowOldest = null
            pagedOlder = false
            hasMoreOlder.value = false
            // Resets the title to the default while keeping the conversation row.
            touchConversation(currentId, "新会话")
        }
    }

    fun retry(id: String) {
        scope.launch {
            val row = dao.message(id) ?: return@launch
            val convId = row.conversationId
            // A conversation with a task in flight cannot be retried, which mirrors the check in
            // send.
            if (convId in _running.value) return@launch
            // For a conversation that is not shown, only its newest page is searched, so older
            // replies are not found and the call does nothing.
            val list = if (convId == currentId) messages.value
                       else dao.latest(convId, PAGE_SIZE).asReversed().map { it.toChat() }
            val idx = list.indexOfFirst { it.id == id }
            if (idx < 0) return@launch
            // Prefer the last user line before the reply; otherwise only the line right before it.
            val question = list.take(idx).lastOrNull { it.role == "user" }?.text
                ?: list.getOrNull(idx - 1)?.takeIf { it.role == "user" }?.text
                ?: return@launch
            markRunning(convId)
            // The same message id is reused, so the new answer overwrites the old reply in place
            // and moves it to the current time.
            update(id) { it?.copy(text = "正在重新交给煜办处理…", createdAt = System.currentTimeMillis(), pending = true, failed = false) }
            networkScope.launch { dispatch(convId, question, id) }
        }
    }


    /** Return to the home surface with no conversation selected. */
    fun showHome() {
        // Clears the selection inside a store job, so it is ordered after earlier store work.
        scope.launch { selectConversation(null) }
    }

    /** Removes a message from the local cache and the visible list, and deletes it on the server. */
    fun delete(id: String) {
        // The local delete and the server request are launched independently, so they can finish
        // in either order.
        scope.launch {
            val entity = dao.message(id) ?: return@launch
            dao.deleteMessage(id)
            if (entity.conversationId == currentId) {
                messages.value = messages.value.filter { it.id != id }
                // An emptied window drops its cursor, so loadOlder returns 0.
                if (messages.value.isEmpty()) {
                    windowOldest = null
                }
            }
            touchConversation(entity.conversationId, null)
        }
        networkScope.launch {
            // best effort; failures are ignored
            runCatching { api.deleteConversationMessage(id) }
        }
    }

    /** Applies [block] to the cached message, persists the result and refreshes the visible list. */
    private fun update(id: String, block: (ChatMessage?) -> ChatMessage?) {
        scope.launch {
            val entity = dao.message(id) ?: return@launch
            val message = block(entity.toChat()) ?: return@launch
            dao.upsertMessages(
                listOf(
                    entity.copy(
                        content = message.text,
                        timestamp = message.createdAt,
                        taskId = message.taskId,
                        pending = message.pending,
                        failed = message.failed,
                        status = message.status,
                    )
                )
            )
            if (entity.conversationId == currentId) {
                messages.value = messages.value.map { if (it.id == id) message else it }
            }
            // Recomputes the row's count and title after every change.
            touchConversation(entity.conversationId, null)
        }
    }

    private fun fail(id: String, text: String, status: String? = null) {
        // Clears pending and sets failed, so the UI stops showing progress for this reply.
        update(id) { it?.copy(text = text, pending = false, failed = true, status = status) }
    }

    /** Polls the task until it reaches a final or waiting status, or the poll window elapses,
     * and reflects each state in the assistant message. */
    private suspend fun poll(taskId: String, messageId: String) {
        // The deadline is fixed at the start. Each round waits 2 s before asking, so the first
        // check comes 2 s after the task is created.
        val deadline = System.currentTimeMillis() + TASK_POLL_WINDOW_MS
        while (System.currentTimeMillis() < deadline) {
            delay(TASK_POLL_INTERVAL_MS)
            when (val r = api.task(taskId)) {
                is ApiResult.Ok -> {
                    val t = r.value
                    when (t.status) {
                        "succeeded" -> {
                            // A blank result is replaced by a fixed completion text before escape
                            // normalization.
                            val text = ((t.result?.takeIf { it.isNotBlank() } ?: "任务已完成，但没有返回文字结果。"))
                            update(messageId) { it?.copy(text = normalizeEscapedText(text), pending = false, status = t.status) }
                            onWorkspaceChanged()
                            return
                        }
                        "failed" -> {
                            val text = (t.error?.takeIf { it.isNotBlank() } ?: "任务失败，请到待办查看详情。")
                            fail(messageId, text, t.status)
                            onWorkspaceChanged()
                            return
                        }
                        "stopped", "cancelled" -> {
                            update(messageId) { it?.copy(text = "任务已${t.statusLabel}。", pending = false, status = t.status) }
                            onWorkspaceChanged()
                            return
                        }
                        "paused" -> {
                            update(messageId) {
                                it?.copy(text = "任务已暂停，可到待办里恢复。", pending = false, status = t.status)
                            }
                            onWorkspaceChanged()
                            return
                        }
                        "waiting_input", "waiting_approval" -> {
                            // a human decision is needed; the task stays recoverable from 待办
                            val text =
                                if (t.status == "waiting_input") {
                                    (t.question?.takeIf { it.isNotBlank() } ?: "煜办需要你补充信息，点“去补充”继续。")
                                } else {
                                    "煜办${t.statusLabel}，请到待办里继续这条任务。"
                                }
                            update(messageId) { it?.copy(text = text, pending = false, status = t.status) }
                            onWorkspaceChanged()
                            return
                        }
                        else -> update(messageId) { it?.copy(text = "正在处理：${t.statusLabel}…", pending = true, status = t.status) }
                    }
                }
                is ApiResult.Unauthorized -> {
                    fail(messageId, "令牌失效，任务可能仍在煜办后台运行。")
                    return
                }
                ApiResult.NoToken -> {
                    fail(messageId, "令牌为空，任务仍在煜办后台运行。")
                    return
                }
                is ApiResult.HttpError -> {
                    fail(messageId, "查询任务失败：HTTP ${r.code}，稍后到待办查看。")
                    return
                }
                is ApiResult.NetworkError -> {
                    fail(messageId, "网络中断，任务可能仍在煜办后台运行。稍后到待办查看。")
                    return
                }
            }
        }
        // poll window elapsed with no final status
        update(messageId) { it?.copy(text = "任务仍在运行，稍后到待办查看结果。", pending = false) }
    }

    private suspend fun touchConversation(conversationId: String, firstUserText: String?) {
        val cur = dao.conversation(conversationId) ?: return
        val count = dao.count(conversationId)
        val newTitle = when {
            // The given text becomes the title only when the stored count was still zero. Send
            // calls this after writing its rows, but the row's stored count is still 0, so the
            // first message names the conversation.
            cur.messageCount == 0 && !firstUserText.isNullOrBlank() -> firstUserText
            else -> dao.firstUserContent(conversationId)?.replace('\n', ' ')?.trim()?.take(20)
                ?.takeIf { it.isNotBlank() } ?: cur.title.ifBlank { "新会话" }
        }
        // The count is read fresh from the messages table, so it includes rows just written or
        // deleted.
        dao.touch(conversationId, newTitle, System.currentTimeMillis(), count)
        refreshSessions()
    }

    private suspend fun refreshSessions() { publishSessions() }

    private suspend fun publishSessions() {
        val rows = dao.conversations()
        // Rebuilt from the database on every call; the current flag follows currentId at that
        // moment.
        sessionList.value = rows.map { c ->
            ChatSessionSummary(
                id = c.id,
                title = c.title.ifBlank { "新会话" },
                count = c.messageCount,
                updatedAt = c.updatedAt,
                current = c.id == currentId,
            )
        }
    }

    // One-time import of the chat history kept in SharedPreferences into the database.
    private suspend fun migrateFromPrefs() {
        // Runs at most once: the flag is set whether or not anything was imported.
        if (prefs.getBoolean(KEY_ROOM_MIGRATED, false)) return
        val sessionsJson = prefs.getString(KEY_SESSIONS, null)
        val legacyItemsJson = prefs.getString(KEY_ITEMS, null)
        val conversations = mutableListOf<YubanConversationEntity>()
        val messages = mutableListOf<YubanMessageEntity>()
        var migratedCurrent = ""
        // A parse error ends this block silently; sessions parsed before the error are still
        // imported.
        if (sessionsJson != null) runCatching {
            val root = JSONObject(sessionsJson)
            migratedCurrent = root.optString("current")
            val arr = root.optJSONArray("sessions") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val cid = o.optString("id").takeIf { it.isNotBlank() } ?: continue
                val mArr = o.optJSONArray("messages") ?: JSONArray()
                val msgs = parseLegacyMessages(mArr, cid)
                messages += msgs
                val title = o.optString("title").ifBlank { titleFor(msgs) }
                conversations += YubanConversationEntity(
                    id = cid, title = title,
                    updatedAt = o.optLong("updatedAt", System.currentTimeMillis()),
                    messageCount = msgs.size,
                )
            }
        }
        else if (legacyItemsJson != null) runCatching {
            val arr = JSONArray(legacyItemsJson)
            // Parsed under a temporary id and then copied onto a fresh UUID.
            val msgs = parseLegacyMessages(arr, "legacy")
            if (msgs.isNotEmpty()) {
                val cid = UUID.randomUUID().toString()
                messages += msgs.map { it.copy(conversationId = cid) }
                conversations += YubanConversationEntity(
                    id = cid, title = titleFor(msgs), updatedAt = System.currentTimeMillis(),
                    messageCount = msgs.size,
                )
            }
        }
        if (conversations.isEmpty()) {
            prefs.edit().putBoolean(KEY_ROOM_MIGRATED, true).apply()
            return
        }
        dao.upsertConversations(conversations)
        if (messages.isNotEmpty()) dao.upsertMessages(messages)
        // The migrated current id is saved under the same key restore reads back right after.
        prefs.edit().putBoolean(KEY_ROOM_MIGRATED, true).putString(KEY_ROOM_CURRENT, migratedCurrent).apply()
    }

    private fun parseLegacyMessages(arr: JSONArray, conversationId: String): List<YubanMessageEntity> {
        val list = mutableListOf<YubanMessageEntity>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects, or that have no id, are skipped.
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id").takeIf { it.isNotBlank() } ?: continue
            list += YubanMessageEntity(
                id = id,
                conversationId = conversationId,
                role = o.optString("role").ifBlank { "assistant" },
                content = normalizeEscapedText(o.optString("text")),
                timestamp = o.optLong("createdAt", System.currentTimeMillis() + i),
                seq = i.toLong(),
                taskId = if (o.isNull("taskId")) null else o.optString("taskId").takeIf { it.isNotBlank() },
                pending = o.optBoolean("pending", false),
                failed = o.optBoolean("failed", false),
                status = if (o.isNull("status")) null else o.optString("status").takeIf { it.isNotBlank() },
            )
        }
        return list
    }

    private fun titleFor(msgs: List<YubanMessageEntity>): String =
        msgs.firstOrNull { it.role == "user" }?.content?.replace('\n', ' ')?.trim()?.take(20)
            ?.takeIf { it.isNotBlank() } ?: "新会话"

    private fun YubanMessageEntity.toChat(): ChatMessage = ChatMessage(
        id = id, role = role, text = normalizeEscapedText(content), createdAt = timestamp,
        taskId = taskId, pending = pending, failed = failed, status = status,
    )

    private fun ChatMessage.toEntity(conversationId: String, seq: Long): YubanMessageEntity =
        YubanMessageEntity(id = id, conversationId = conversationId, role = role, content = text,
            timestamp = createdAt, seq = seq, taskId = taskId, pending = pending, failed = failed, status = status)

    // Remote messages carry no task id, status or flags, so those entity fields keep their
    // defaults.
    private fun RemoteChatMessage.toEntity(conversationId: String, seq: Long): YubanMessageEntity =
        YubanMessageEntity(id = id, conversationId = conversationId, role = role, content = content,
            timestamp = timestamp, seq = seq)

    /** Selects a stored conversation, or with null leaves every conversation unselected. */
    private fun selectConversation(id: String?) {
        // A non-null id is handed to selectSession, which launches its own job, so the switch
        // happens after this returns.
        if (id != null) return selectSession(id)
        // Only the selection and window are cleared; the bound conversation and the running set
        // stay as they were.
        currentId = ""
        currentSession.value = ""
        windowOldest = null
        pagedOlder = false
        messages.value = emptyList()
        hasMoreOlder.value = false
        publishSending()
    }

    /**
     * Syncs the conversation again once a reply may have arrived. With backoff it tries three
     * times, waiting 1 s, 2 s and 4 s before each try.
     */
    private suspend fun refreshAfterReply(conversationId: String, backoff: Boolean) {
        // Each try forces a sync whether or not the last one found anything, so with backoff three
        // syncs run over about 7 s; without it a single sync runs at once.
        for (wait in if (backoff) listOf(1_000L, 2_000L, 4_000L) else listOf(0L)) {
            delay(wait)
            sync(conversationId, force = true)
        }
    }
}

/** A stored chat conversation row. */
typealias Conversation = YubanConversationEntity
