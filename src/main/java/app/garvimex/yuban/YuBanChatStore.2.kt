package app.garvimex.yuban

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class YuBanChatStore(context: Context) {
    private val app = context.applicationContext
    private val db = YubanChatDatabase.get(app)
    private val dao = db.dao()
    private val prefs = app.getSharedPreferences("yuban_chat", Context.MODE_PRIVATE)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val networkScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * An empty string means no conversation yet; blank ids skip loading and never report sending.
     */
    private var currentId: String = prefs.getString(KEY_CURRENT, "") ?: ""

    /** 内存里只装 UI 正在看的这一段，切换会话时重填。 */
    val messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    private val _running = MutableStateFlow<Set<String>>(emptySet())
    private val _sending = MutableStateFlow(false)
    private val runningLock = Any()

    // 会话懒加载窗口状态。
    private var boundSessionId: String? = prefs.getString(KEY_REMOTE_SESSION, null)

    /** 上一次拉取覆盖的最早一条，向上翻页时用它当 before。 */
    private var windowOldest: Pair<Long, Long>? = null // timestamp, seq
    val hasMoreOlder = MutableStateFlow(false)
    private var pagedOlder = false

    private companion object {
        const val KEY_REMOTE_SESSION = "room_remote_session"
        const val KEY_CURRENT = "room_current"
        const val PAGE_SIZE = 30
    }

    private suspend fun createSessionRow(): YubanConversationEntity {
        val now = System.currentTimeMillis()
        val entity = YubanConversationEntity(
            id = UUID.randomUUID().toString(),
            title = "新会话",
            createdAt = now,
        )
        dao.upsertConversation(entity)
        return entity
    }

    fun selectSession(id: String) {
        // Reselecting the current session skips reloading and syncing.
        if (id == currentId) return
        scope.launch {
            // Unknown ids are ignored, so currentId only moves to a stored conversation.
            if (dao.conversation(id) == null) return@launch
            currentId = id
            currentSession.value = id
            prefs.edit().putString(KEY_CURRENT, id).apply()
            // Drop the previous conversation's paging cursor before loading the new window.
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
            dao.deleteMessages(id)
            dao.deleteConversation(id)
            if (boundSessionId == id) {
                boundSessionId = null
                prefs.edit().remove(KEY_REMOTE_SESSION).apply()
            }
            val remaining = dao.conversations()
            // If nothing remains, a fresh row is created so currentId never points at a deleted
            // conversation; deleting another session keeps the current one.
            currentId = if (remaining.isEmpty()) createSessionRow().id else if (currentId == id) remaining.first().id else currentId
            currentSession.value = currentId
            prefs.edit().putString(KEY_CURRENT, currentId).apply()
            windowOldest = null
            pagedOlder = false
            messages.value = emptyList()
            hasMoreOlder.value = false
            publishSending()
            publishSessions()
            if (currentId.isNotBlank()) {
                loadWindow(currentId)
                sync(currentId, force = false)
            }
        }
    }

    fun refresh() {
        scope.launch { sync(currentId, force = true) }
    }

    fun close() {
        scope.cancel()
        networkScope.cancel()
    }

    private fun markRunning(conversationId: String) {
        // The lock makes each read-then-write of the set atomic, so concurrent mark and clear
        // calls cannot drop each other's change.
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
        _sending.value = currentId.isNotBlank() && currentId in _running.value
    }

    private suspend fun loadWindow(conversationId: String) {
        if (conversationId.isBlank()) return
        pagedOlder = false
        // 取最新一页再翻成正序展示。
        val latest = dao.latest(conversationId, PAGE_SIZE)
        // dao.latest returns newest first, so the last row is the oldest on this page; it is null
        // when the conversation has no messages.
        val oldest = latest.lastOrNull()
        windowOldest = oldest?.let { it.timestamp to it.seq }
        messages.value = latest.asReversed().map { it.toChat() }
        // True only if rows exist before the (timestamp, seq) cursor; an empty page leaves the
        // cursor null and this false.
        hasMoreOlder.value = windowOldest?.let {
            dao.olderCount(conversationId, it.first, it.second) > 0
        } == true
    }

}
