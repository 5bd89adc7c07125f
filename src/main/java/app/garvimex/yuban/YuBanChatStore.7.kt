package app.garvimex.yuban

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class YuBanChatStore(
    private val api: YuBanApi,
    private val dao: YubanChatDao,
    private val onWorkspaceChanged: () -> Unit = {},
) {
    // SupervisorJob keeps one failed launch from cancelling the others in the same scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // remote API calls run here, apart from local cache work
    private val networkScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    val conversations: StateFlow<List<Conversation>> = _conversations

    private var currentId: String? = null
    val messages: MutableStateFlow<List<ChatMessage>> = MutableStateFlow(emptyList())
    private val _loadingMessages = MutableStateFlow(false)
    val loadingMessages: StateFlow<Boolean> = _loadingMessages
    private val _loadingEarlier = MutableStateFlow(false)
    val loadingEarlier: StateFlow<Boolean> = _loadingEarlier
    private val _hasEarlier = MutableStateFlow(false)
    val hasEarlier: StateFlow<Boolean> = _hasEarlier
    // older boundary currently displayed
    private var windowOldest: Pair<Long, Long>? = null
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error
    private val _info = MutableStateFlow<String?>(null)
    val info: StateFlow<String?> = _info

    /** Clears the displayed messages and their window boundary. */
    fun clear() {
        messages.value = emptyList()
        windowOldest = null
    }

    /** Return to the home surface with no conversation selected. */
    fun showHome() {
        scope.launch { selectConversation(null) }
    }

    /** Removes a message from the local cache and the visible list, and deletes it on the server. */
    fun delete(id: String) {
        scope.launch {
            val entity = dao.message(id) ?: return@launch
            dao.deleteMessage(id)
            if (entity.conversationId == currentId) {
                messages.value = messages.value.filter { it.id != id }
                // An emptied list has no oldest boundary, so the window is reset like clear()
                // does.
                if (messages.value.isEmpty()) {
                    windowOldest = null
                }
            }
            touchConversation(entity.conversationId, null)
        }
        // The server delete runs separately from the local removal, so it is sent even when the
        // message is not in the local cache.
        networkScope.launch {
            // best effort; failures are ignored
            runCatching { api.deleteConversationMessage(id) }
        }
    }

    /** Applies [block] to the cached message, persists the result and refreshes the visible list. */
    private fun update(id: String, block: (ChatMessage?) -> ChatMessage?) {
        // Each update only launches work, so the write may land after the caller returns. Nothing
        // happens if the message is not cached or the block returns null.
        scope.launch {
            val entity = dao.message(id) ?: return@launch
            val message = block(entity.toChat()) ?: return@launch
            // Only these fields are taken from the new message, so id and conversationId always
            // stay as cached.
            dao.upsertMessages(
                listOf(
                    entity.copy(
                        text = message.text,
                        createdAt = message.createdAt,
                        taskId = message.taskId,
                        pending = message.pending,
                        failed = message.failed,
                        status = message.status,
                    )
                )
            )
            // The visible list changes only while this message's conversation is shown. Otherwise
            // only the cache is written.
            if (entity.conversationId == currentId) {
                messages.value = messages.value.map { if (it.id == id) message else it }
            }
            touchConversation(entity.conversationId, null)
        }
    }

    private fun fail(id: String, text: String, status: String? = null) {
        update(id) { it?.copy(text = text, pending = false, failed = true, status = status) }
    }

    /** Polls the task until it reaches a final or waiting status, or the poll window elapses,
     * and reflects each state in the assistant message. */
    private suspend fun poll(taskId: String, messageId: String) {
        // The deadline is checked only before each wait, so the last request can finish just after
        // 180 s. With a 2 s interval that is at most about 90 requests.
        val deadline = System.currentTimeMillis() + TASK_POLL_WINDOW_MS
        while (System.currentTimeMillis() < deadline) {
            // The wait comes before the first request, so a task is never queried the instant it
            // is started.
            delay(TASK_POLL_INTERVAL_MS)
            when (val r = api.task(taskId)) {
                is ApiResult.Ok -> {
                    val t = r.value
                    when (t.status) {
                        "succeeded" -> {
                            // A blank result is treated as missing. Only the success text is
                            // passed through normalizeEscapedText.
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

    private companion object {
        const val TASK_POLL_WINDOW_MS = 180_000L
        const val TASK_POLL_INTERVAL_MS = 2_000L
    }
}
