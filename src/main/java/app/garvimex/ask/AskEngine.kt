package app.garvimex.ask

import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One Ask turn: streams the model's answer, runs the retrieval tools it calls over the stored
 * memory, numbers what they return for the `[^N]` citations, and turns a proposed change into an
 * action the user confirms or cancels. Nothing is written here; a change only runs after the
 * user confirms it (AskChanges.resolve).
 */
class AskEngine(
    private val stream: AskStream,
    /** The tool list sent to the model; a call to a tool not listed here is refused. */
    private val schema: JSONArray,
    private val execute: (String, JSONObject, MutableList<AskSource>) -> JSONObject,
    private val remember: (Long, Long) -> Unit,
    private val propose: (JSONObject, List<AskSource>) -> ProposedChange,
    /** How many model calls one turn may make before it gives up. */
    private val rounds: Int = 6,
) {
    /** The answer so far: text with renumbered citations, the sources they point at, and any proposal. */
    data class Update(
        val text: String,
        val sources: List<AskSource>,
        val progress: String? = null,
        val error: String? = null,
        val proposal: ProposedChange? = null,
    )

    private val names: Set<String> = (0 until schema.length()).mapNotNull {
        schema.optJSONObject(it)?.optJSONObject("function")?.optString("name")
    }.toSet()

    suspend fun answer(
        system: String,
        history: List<AskMessage>,
        question: String,
        context: AskContext?,
        onUpdate: (Update) -> Unit,
    ) {
        // Sources are numbered from 1 in the order they were first given to the model.
        val sources = context?.sources.orEmpty().toMutableList()
        val base = JSONArray().put(message("system", system))
        // Earlier turns go in as plain text; their markers pointed at that turn's sources.
        history.filter { it.error == null && it.text.isNotBlank() }.takeLast(12).forEach {
            base.put(message(if (it.role == AskRole.User) "user" else "assistant", AskCitations.withoutMarkers(it.text)))
        }
        context?.let { base.put(message("system", it.text)) }
        base.put(message("user", question))
        // What this turn added after the question: the model's tool calls and their results.
        val fresh = JSONArray()
        var proposal: ProposedChange? = null
        onUpdate(Update("", emptyList(), progress = "正在查找相关记录…"))
        repeat(rounds) {
            var streamed = ""
            val messages = JSONArray(base.toString()).also { all -> for (i in 0 until fresh.length()) all.put(fresh.get(i)) }
            val reply = stream.call(messages, fresh, { chunk ->
                streamed += chunk
                val parsed = AskCitations.parse(streamed, sources)
                onUpdate(Update(parsed.text, parsed.sources, proposal = proposal))
            }, remember)
            if (reply.calls.isEmpty()) {
                val parsed = AskCitations.parse(reply.content, sources)
                onUpdate(Update(parsed.text, parsed.sources, proposal = proposal))
                return
            }
            fresh.put(reply.message())
            for (call in reply.calls) {
                val shown = AskCitations.parse(streamed, sources)
                onUpdate(Update(shown.text, shown.sources, progress = PROGRESS[call.name] ?: "正在查找相关记录…", proposal = proposal))
                val result = try {
                    val args = JSONObject(call.arguments.ifBlank { "{}" })
                    when {
                        call.name !in names -> JSONObject().put("error", "没有这个工具：${call.name}")
                        call.name == PROPOSE && proposal != null -> JSONObject().put("error", "每次只能提出一项改动")
                        call.name == PROPOSE -> propose(args, sources).let { change ->
                            proposal = change
                            JSONObject().put("proposed", change.action.summary)
                                .put("note", "已展示给用户，等用户确认后才会修改；不要说已经改好")
                        }
                        else -> execute(call.name, args, sources)
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: IllegalArgumentException) {
                    JSONObject().put("error", "参数不对：${error.message ?: "请按工具说明填写"}")
                } catch (error: JSONException) {
                    JSONObject().put("error", "参数不是有效的 JSON")
                } catch (_: Exception) {
                    JSONObject().put("error", "查询失败")
                }
                fresh.put(JSONObject().put("role", "tool").put("tool_call_id", call.id).put("content", result.toString()))
            }
        }
        onUpdate(Update("", emptyList(), error = "查了太多次还没找到答案，请换个问法", proposal = proposal))
    }

    private fun message(role: String, content: String) = JSONObject().put("role", role).put("content", content)

    private companion object {
        const val PROPOSE = "propose_change"
        val PROGRESS = mapOf(
            "search_lines" to "正在查原话…",
            "search_events" to "正在查事件…",
            "list_items" to "正在查清单…",
            "get_day" to "正在看当天的记录…",
            "semantic_search" to "正在按意思查找…",
            "find_things" to "正在找东西放在哪…",
            PROPOSE to "正在准备改动…",
        )
    }
}
