/*
 * Turns the SSE lines of one chat-completions stream into a single final reply. line() buffers
 * each data line, and a blank line hands the event to dispatch(). dispatch() parses the JSON frame
 * and adds to shared accumulators for text, reasoning, tool-call fragments and a running character
 * count. After the last line, finish() must be called to flush any pending event. It requires both
 * the "[DONE]" sentinel and an accepted finish_reason before building the reply. Format failures
 * surface as LlmException with Format, and an error frame surfaces as Server.
 */
package app.garvimex.digest

import org.json.JSONArray
import org.json.JSONObject

/**
 * 一条 OpenAI-compatible chat-completions 流（SSE）的确定性解析。行语义：`data:` 行归入
 * 当前事件、空行派发、`[DONE]` 哨兵收尾、其余行忽略。usage 解析、error 拒；
 * finish 类别（仅 stop / tool_calls）与 `[DONE]` 终帧缺一不可，缺失即失败；
 * 非 0 号 choice 忽略；tool 调用增量按 `index` 归并，finish 时要求 id 与 name 非空且 id 不重复。
 *
 *  - `onText(delta)`：每收到一段正文增量即刻回调，同时累积进 [LlmStreamReply.content]；
 *    缺 content 键或其为 null 时不回调。
 *  - `onUsage(promptTokens, completionTokens)`：帧中带 `usage` 时回调，负值钳到 0。
 */
class LlmSseParser(
    private val onText: (String) -> Unit,
    private val onUsage: (promptTokens: Long, completionTokens: Long) -> Unit,
) {
    // 跨帧累积器：正文、reasoning_content 与按 index 归并的 tool 调用。
    private val text = StringBuilder()
    private val reasoning = StringBuilder()
    /**
     * Lets finish() tell an empty but present reasoning stream, where frames carried "", apart
     * from one that never carried reasoning_content.
     */
    private var hasReasoning = false
    /**
     * Set once choice 0 brings an accepted finish_reason, independently of done.
     */
    private var finished = false
    /**
     * Becomes true on the "[DONE]" sentinel; after that, line() ignores all input.
     */
    var done = false
        private set
    /**
     * Sorted by tool-call index, so finish() emits calls in ascending index order whatever order
     * their fragments arrived in.
     */
    private val calls = sortedMapOf<Int, CallParts>()
    // 当前事件的 data 累积器；与累计正文字符数一样封顶 256,000。
    private val data = StringBuilder()
    /**
     * Counts text, reasoning and argument characters across every frame; checked against 256,000
     * after each choice.
     */
    private var chars = 0

    /** 喂一行 SSE 文本；空行派发当前事件。 */
    fun line(line: String) {
        if (done) return
        if (line.isEmpty()) { dispatch(); return }
        if (line.startsWith("data:")) {
            // Drops "data:" and at most one following space, then adds a newline, so "data: {}"
            // buffers "{}\n" and multi-line data joins with newlines.
            data.append(line.substring(5).removePrefix(" ")).append('\n')
            // 单事件 data 超限即拒。
            if (data.length > 256_000) throw LlmException(LlmError.Format)
        }
        // event:/id:/retry:/注释行一律忽略，只认 data
    }

    private fun dispatch() {
        // trim removes the trailing newline, so an event with no data, such as a second blank line
        // in a row, is a no-op.
        val joined = data.toString().trim()
        data.clear()
        if (joined.isEmpty()) return
        if (joined == "[DONE]") { done = true; return }
        try {
            val frame = JSONObject(joined)
            // usage 先于 error 与 choices 解析。
            frame.optJSONObject("usage")?.let {
                // optLong yields 0 for a missing key, so usage without counts reports 0 and 0.
                onUsage(it.optLong("prompt_tokens").coerceAtLeast(0), it.optLong("completion_tokens").coerceAtLeast(0))
            }
            // Runs after usage, so an error frame that carries usage still fires onUsage before
            // failing.
            if (frame.has("error")) throw LlmException(LlmError.Server)
            val choices = frame.optJSONArray("choices") ?: return
            for (i in 0 until choices.length()) {
                val choice = choices.getJSONObject(i)
                // A choice with no index counts as choice 0.
                if (choice.optInt("index", 0) != 0) continue
                // isNull is true both for a missing key and for JSON null, so only a present value
                // is checked.
                if (!choice.isNull("finish_reason")) {
                    val reason = choice.getString("finish_reason")
                    // 只接受 stop / tool_calls 两种结束理由，其余视为截断或未知状态。
                    if (reason !in setOf("stop", "tool_calls")) throw LlmException(LlmError.Format)
                    finished = true
                }
                val delta = choice.optJSONObject("delta") ?: continue
                // reasoning_content 单独累积，随回复带回。
                if (!delta.isNull("reasoning_content")) {
                    val part = delta.getString("reasoning_content")
                    hasReasoning = true
                    reasoning.append(part)
                    chars += part.length
                }
                if (!delta.isNull("content")) {
                    val part = delta.getString("content")
                    text.append(part)
                    chars += part.length
                    onText(part)
                }
                val parts = delta.optJSONArray("tool_calls") ?: JSONArray()
                for (j in 0 until parts.length()) {
                    val part = parts.getJSONObject(j)
                    // A fragment without an index makes getInt throw, which the outer catch turns
                    // into Format.
                    val index = part.getInt("index")
                    // 最多 32 个 tool 调用槽位。
                    if (index !in 0 until 32) throw LlmException(LlmError.Format)
                    val call = calls.getOrPut(index) { CallParts() }
                    // Fragments are appended, so an id or name split across frames is
                    // concatenated.
                    if (!part.isNull("id")) call.id.append(part.getString("id"))
                    // This continue moves on to the next tool-call fragment, not the next choice.
                    val fn = part.optJSONObject("function") ?: continue
                    if (!fn.isNull("name")) call.name.append(fn.getString("name"))
                    if (!fn.isNull("arguments")) {
                        val chunk = fn.getString("arguments")
                        call.arguments.append(chunk)
                        chars += chunk.length
                    }
                }
                if (chars > 256_000) throw LlmException(LlmError.Format)
            }
        } catch (failure: LlmException) {
            // Rethrows as is, so Server or Format raised inside the try keeps its kind instead of
            // being rewrapped as Format.
            throw failure
        } catch (_: Exception) {
            throw LlmException(LlmError.Format)
        }
    }

    /** 收流完成：派发流尾事件（若缺最后空行）、校验收口与 tool 调用、拼装终值。 */
    fun finish(): LlmStreamReply {
        // With an empty buffer, or after done, this dispatch returns without effect.
        dispatch()    // 上游未发末尾空行也不丢终块
        // A stream that sent "stop" but no "[DONE]" fails here, and so does one with "[DONE]" but
        // no finish_reason.
        if (!done || !finished) throw LlmException(LlmError.Format)
        val reassembled = calls.map { (_, call) ->
            if (call.id.isEmpty() || call.name.isEmpty()) throw LlmException(LlmError.Format)
            LlmToolCall(call.id.toString(), call.name.toString(), call.arguments.toString())
        }
        // Two slots that both carry id "a" give one distinct id against two calls, so the reply is
        // rejected.
        if (reassembled.map { it.id }.distinct().size != reassembled.size) {
            throw LlmException(LlmError.Format)
        }
        return LlmStreamReply(text.toString(), reassembled,
            reasoning.toString().takeIf { hasReasoning })
    }

    private data class CallParts(
        val id: StringBuilder = StringBuilder(),
        val name: StringBuilder = StringBuilder(),
        val arguments: StringBuilder = StringBuilder(),
    )
}
