/*
 * Holds the final stream result and renders it as assistant-role message JSON.
 */
package app.garvimex.digest

import org.json.JSONArray
import org.json.JSONObject

/** 流式回复的终值：正文、tool 调用与可选的 reasoning_content。 */
data class LlmStreamReply(val content: String, val calls: List<LlmToolCall>,
                          val reasoningContent: String? = null) {
    /** 该回复作为 assistant 消息的 JSON；空正文写 null。 */
    fun message(): JSONObject = JSONObject().put("role", "assistant")
        .put("content", content.ifEmpty { null } ?: JSONObject.NULL)
        .apply {
            // Omits the tool_calls key entirely when there are no calls.
            if (calls.isNotEmpty()) put("tool_calls", JSONArray(calls.map { it.json() }))
            // Written only when reasoning arrived, even as an empty string.
            reasoningContent?.let { put("reasoning_content", it) }
        }
}
