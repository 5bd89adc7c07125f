package app.garvimex.yuban

import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@Singleton
class YuBanChatStore @Inject constructor(
    private val db: YuBanDatabase,
    private val dao: YubanChatDao,
    private val api: YuBanApi,
    private val settings: YuBanSettingsRepository,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val networkScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var currentId: String = ""

    /** 旧消息分页的窗口游标，清空会话时重置为 null。 */
    private var windowOldest: Pair<Long, Long>? = null
    private var pagedOlder: Boolean = false

    /** 正在跑的会话，按会话独立：会话 A 在跑不影响 B 的重试。 */
    private val _running = MutableStateFlow<Set<String>>(emptySet())

    private suspend fun dispatch(conversationId: String, text: String, replyId: String) {
        try {
            when (val r = api.createTask(
                "对话：${text.replace('\n', ' ').take(18)}",
                "这是用户在煜办里发来的一句话，请直接回答并给出可执行结果：\n$text"
            )) {
                ApiResult.NoToken -> fail(replyId, "还没有填写令牌。请到设置里填入煜办Bearer 令牌。")
                is ApiResult.Unauthorized -> fail(replyId, "令牌无效或已过期，请到设置重新填写。")
                is ApiResult.HttpError -> fail(replyId, "创建任务失败：HTTP ${r.code} ${r.message}")
                is ApiResult.NetworkError -> fail(replyId, "创建任务失败：${r.message}")
                is ApiResult.Ok -> {
                    // The task id is stored before polling starts.
                    update(replyId) { it?.copy(text = "任务已创建，正在处理…", taskId = r.value) }
                    poll(r.value, replyId)
                }
            }
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine actually stops, instead of the cancel
            // showing up as a failed reply.
            if (e is CancellationException) throw e
            fail(replyId, "处理失败：${e.message ?: e.javaClass.simpleName}")
        } finally {
            // Runs on every exit, cancellation included; otherwise this conversation would stay
            // marked running and its retries would be ignored.
            clearRunning(conversationId)
        }
    }

    fun clear() {
        scope.launch {
            // A blank id means no conversation is open, so there is nothing to clear.
            if (currentId.isBlank()) return@launch
            dao.deleteMessages(currentId)
            messages.value = emptyList()
            windowOldest = null
            pagedOlder = false
            hasMoreOlder.value = false
            touchConversation(currentId, "新会话")
        }
    }

    fun retry(id: String) {
        scope.launch {
            val row = dao.message(id) ?: return@launch
            val convId = row.conversationId
            // Only one dispatch per conversation at a time; other conversations can still retry.
            if (convId in _running.value) return@launch
            // Other conversations come from the newest 30 stored rows, reversed to oldest-first; a
            // reply older than that is not found and the retry does nothing.
            val list = if (convId == currentId) messages.value
                       else dao.latest(convId, 30).asReversed().map { it.toChat() }
            val idx = list.indexOfFirst { it.id == id }
            if (idx < 0) return@launch
            // Prefer the last user line before the reply; otherwise only the line right before it.
            val question = list.take(idx).lastOrNull { it.role == "user" }?.text
                ?: list.getOrNull(idx - 1)?.takeIf { it.role == "user" }?.text
                ?: return@launch
            markRunning(convId)
            update(id) { it?.copy(text = "正在重新交给煜办处理…", createdAt = System.currentTimeMillis(), pending = true, failed = false, error = null) }
            networkScope.launch { dispatch(convId, question, id) }
        }
    }
}
