/*
 * Holds a change that waits for user confirmation and round-trips it through one JSON string.
 * encode flattens the AskAction fields next to operation, args and expected, and decode rebuilds
 * them.
 */
package app.garvimex.ask

import org.json.JSONObject

// 一条待确认改动：用户看到的（action）+ 要执行的操作及其参数。
data class ProposedChange(
    val action: AskAction,
    val operation: String,
    val args: JSONObject,
    val expected: String?,
) {
    // 编码为单行 JSON。
    fun encode(): String = JSONObject()
        .put("summary", action.summary)
        .put("detail", action.detail)
        .put("state", action.state.name)
        .put("operation", operation)
        .put("args", args)
        .put("expected", expected)
        .toString()

    companion object {
        // Returns null only for null input. Malformed JSON or a missing required field throws
        // JSONException, and an unknown state name throws from valueOf. An empty detail or
        // expected decodes as null.
        fun decode(raw: String?): ProposedChange? {
            if (raw == null) return null
            val json = JSONObject(raw)
            return ProposedChange(
                action = AskAction(
                    summary = json.getString("summary"),
                    detail = json.optString("detail").ifEmpty { null },
                    state = AskActionState.valueOf(json.getString("state")),
                ),
                operation = json.getString("operation"),
                args = json.getJSONObject("args"),
                expected = json.optString("expected").ifEmpty { null },
            )
        }
    }
}
