package app.garvimex.yuban

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class YuBanChatStore(
    context: Context
) {
    private val prefs =
        context.applicationContext.getSharedPreferences("growing_yuban_chat", Context.MODE_PRIVATE)
    private val dao = YuBanDatabase.get(context).yuban()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val networkScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var boundSessionId: String? = null
    private var pagedOlder = false
    private var currentId: String = ""
    val messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    private val _running = MutableStateFlow<Set<String>>(emptySet())

    private suspend fun mergeRemote(
        conversationId: String,
        list: List<RemoteChatMessage>,
        complete: Boolean
    ) {
        if (list.isEmpty()) return
        // seq follows the order of the remote list.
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
        // A stored bound of 0 counts as unset, so the batch's own bound is used. Otherwise the
        // range only widens: stored 100..200 plus batch 50..150 gives 50..200.
        val oldest = entity.oldestSyncedAt.takeIf { it > 0L }?.let { minOf(it, timestamps.min()) }
            ?: timestamps.min()
        val newest = entity.newestSyncedAt.takeIf { it > 0L }?.let { maxOf(it, timestamps.max()) }
            ?: timestamps.max()
        dao.markSynced(
            conversationId, System.currentTimeMillis(), dao.count(conversationId),
            oldest, newest, complete
        )
    }

    private suspend fun refreshAfterSync(conversationId: String) {
        if (conversationId != currentId) return
        // Without older pages loaded, a full window reload is enough. After paging back, reloading
        // would drop those pages.
        if (messages.value.isEmpty() || !pagedOlder) {
            loadWindow(conversationId)
            return
        }
        // 已向前翻页时只追加比当前最后一条更新的消息。
        val newestLoaded = messages.value.lastOrNull()?.createdAt ?: return
        val newer = dao.latest(conversationId, 30).asReversed()
            .filter { it.timestamp > newestLoaded }
        if (newer.isNotEmpty()) {
            messages.value = messages.value + newer.map { it.toChat() }
        }
    }

    fun send(text: String) {
        val clean = text.trim()
        val conversationId = currentId
        if (clean.isBlank() || conversationId.isBlank()) return
        // Only one send per conversation may run at a time.
        if (_running.value.contains(conversationId)) return
        val now = System.currentTimeMillis()
        // 先写入用户消息和本地占位。
        val local = YubanMessageEntity(
            id = UUID.randomUUID().toString(),
            sessionId = conversationId,
            role = "user",
            text = clean,
            timestamp = now,
            seq = 0L
        )
        // The timestamp is one above the user message and seq is 1, so the placeholder sorts right
        // after it.
        val pending = YubanMessageEntity(
            id = UUID.randomUUID().toString(),
            sessionId = conversationId,
            role = "assistant",
            text = "正在交给煜办处理…",
            timestamp = now + 1L,
            seq = 1L,
            pending = true
        )
        // This is marked before the coroutine starts, so a quick second send is rejected.
        markRunning(conversationId)
        scope.launch {
            dao.upsertMessages(listOf(local, pending))
            dao.conversation(conversationId)?.let { entity ->
                if (entity.remoteId == null && boundSessionId == null) {
                    boundSessionId = conversationId
                    prefs.edit().putString("room_remote_session", conversationId).apply()
                }
            }
            if (currentId == conversationId) {
                // distinctBy keeps these rows from showing twice if a reload already emitted them.
                messages.value =
                    (messages.value + listOf(local.toChat(), pending.toChat())).distinctBy { it.id }
            }
            touchConversation(conversationId, clean.take(20))
            networkScope.launch {
                val dispatch = sendToRemote(conversationId, clean, pending)
                // No dispatch result means falling back to polling with backoff.
                if (dispatch == null) refreshAfterReply(conversationId, backoff = true)
            }
        }
    }

}
