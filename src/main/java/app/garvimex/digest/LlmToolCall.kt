/*
 * Holds one reassembled tool call and renders it as a function-type entry for an assistant
 * message's tool_calls array.
 */
package app.garvimex.digest

import org.json.JSONObject

/** OpenAI function tool call；`arguments` 保持上游原串。 */
data class LlmToolCall(val id: String, val name: String, val arguments: String) {
    fun json(): JSONObject = JSONObject().put("id", id).put("type", "function")
        .put("function", JSONObject().put("name", name).put("arguments", arguments))
}
