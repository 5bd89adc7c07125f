/*
 * Simulates asking a question against an in-memory message list. ask appends a user message and an
 * empty streaming assistant message to one MutableStateFlow, then a coroutine moves the assistant
 * message through progress texts, types a fixed answer out, and finally sets the full text,
 * sources and streaming=false together. stop cancels that coroutine and freezes any streaming
 * message; ask and newConversation call it first, so a new answer replaces a running one. Every
 * edit to a single message goes through update by id. History, open, delete and rename do nothing.
 */
package app.garvimex.ui.preview

import app.garvimex.ask.AskConversation
import app.garvimex.ask.AskMessage
import app.garvimex.ask.AskRepository
import app.garvimex.ask.AskRole
import app.garvimex.ask.AskSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Preview 专用：假 Ask 链路，任何问题都回放同一段带来源的回答。 */
class FakeAskRepository : AskRepository {

    private val scope = CoroutineScope(Dispatchers.Default)
    private val list = MutableStateFlow<List<AskMessage>>(emptyList())
    /**
     * Callers only see the list as a read-only Flow; all writes go through list.
     */
    override val messages: Flow<List<AskMessage>> = list
    override val suggestions: StateFlow<List<String>> = MutableStateFlow(
        listOf("今天我都做了什么", "客户要什么会议室", "我有哪些产品想法", "明天要做什么"),
    )
    override val currentConversation = MutableStateFlow<Long?>(null)
    /**
     * Returns a new empty flow on every call, whatever the query and limit.
     */
    override fun history(query: String, limit: Int): MutableStateFlow<List<AskConversation>> = MutableStateFlow(emptyList())
    override fun openConversation(id: Long) = Unit
    override fun deleteConversation(id: Long) = Unit
    override fun renameConversation(id: Long, title: String) = Unit
    /**
     * job is the coroutine of the answer now streaming; nextId hands out two ids per ask.
     */
    private var job: Job? = null
    private var nextId = 1L

    override fun ask(question: String) {
        val now = System.currentTimeMillis()
        // The first ask gets ids 1 and 2, the second 3 and 4.
        val userId = nextId++
        val assistantId = nextId++
        stop()
        list.update { it +
            AskMessage(userId, AskRole.User, question, emptyList(), now, streaming = false) +
            AskMessage(assistantId, AskRole.Assistant, "", emptyList(), now, streaming = true, progress = "正在理解问题…") }

        // The three progress steps take 2.2 s in total before typing starts.
        job = scope.launch {
            delay(600)
            update(assistantId) { it.copy(progress = "正在翻 10 月 23 日的原话…") }
            delay(900)
            update(assistantId) { it.copy(progress = "正在找关于“会议室”的事…") }
            delay(700)

            // 来源卡片
            val sources = listOf(
                AskSource("line", 66, now - 3_600_000, "10月23日 16:43 我说", "星河科技，行政部，主要是他们开会用。"),
                AskSource("item", 21, now - 3_600_000, "待办 · 为星河科技行政部推荐会议室产品", "为星河科技行政部推荐合适的会议室产品"),
            )
            update(assistantId) { it.copy(progress = null) }

            val text = "客户是星河科技的行政部，需要几间会议室，主要用来频繁开线上会议[^1]。" +
                "你当时答应帮他们推荐合适的会议室产品[^2]，这条待办目前还在“待确认”里。"
            // 打字机：流到 text，再原子落定（带 sources）。
            var i = 1
            // i runs 1, 3, 5 and so on, so two characters appear per 28 ms tick; for an even
            // length the loop stops one character short, and the final update shows the rest.
            while (i <= text.length) {
                delay(28)
                update(assistantId) { it.copy(text = text.take(i)) }
                i += 2
            }
            // Sources arrive only together with the full text and streaming=false, so they never
            // sit beside a partial answer.
            update(assistantId) { it.copy(text = text, sources = sources, streaming = false) }
        }
    }

    override fun stop() {
        job?.cancel()
        // A cancelled answer keeps the partial text it had reached.
        list.update { cur -> cur.map { if (it.streaming) it.copy(streaming = false, progress = null) else it } }
    }

    override fun newConversation() {
        stop()
        // Clears every message but leaves currentConversation unchanged.
        list.value = emptyList()
    }

    private fun update(id: Long, f: (AskMessage) -> AskMessage) {
        // An id that matches nothing leaves the list as it was.
        list.update { cur -> cur.map { if (it.id == id) f(it) else it } }
    }
}
