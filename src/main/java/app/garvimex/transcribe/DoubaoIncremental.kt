/*
 * Merges the utterance lists of a stream of recognition packets into one transcript, one result
 * body per call. Each call updates the shared stable map and the pending list before it returns.
 * Non-final calls, and final calls that leave nothing stable, return the input body unchanged. The
 * final call builds a new body from everything collected and clears pending.
 */
package app.garvimex.transcribe

import org.json.JSONArray
import org.json.JSONObject
import java.util.SortedMap

// 按 start_time 归并豆包的增量结果：整组 definite 的话语进入 stable，
// 其余留作 pending；收到终包时 pending 一并并入 stable，再把 stable
// 拼成完整的 result（utterances 整段替换，text 为各句拼接）。
class DoubaoIncremental {
    // 已定稿的话语分组，以 start_time 为键排序。
    private val stable: SortedMap<Long, List<JSONObject>> = sortedMapOf()
    /**
     * Each packet that carries utterances replaces this list entirely, while a packet without
     * utterances leaves it untouched.
     */
    private var pending: List<JSONObject> = emptyList()

    fun accept(body: JSONObject, finalPacket: Boolean): JSONObject {
        val result = body.optJSONObject("result")
        val received = result?.optJSONArray("utterances")
            ?.let { list -> (0 until list.length()).map { list.getJSONObject(it) } }
            .orEmpty()
        if (received.isNotEmpty()) {
            // Utterances lacking start_time all fall under key 0, so they form a single group.
            val groups = received.groupBy { it.optLong("start_time", 0L) }
            // 组内只要有一句未 definite，整组都留在 pending，由本包替换。
            pending = groups.values.filter { items -> items.any { !it.optBoolean("definite", false) } }.flatten()
            // A fully definite group overwrites any earlier stable group with the same start_time.
            groups.forEach { (start, items) ->
                if (items.all { it.optBoolean("definite", false) }) stable[start] = items
            }
        }
        if (finalPacket) {
            // Pending groups overwrite stable entries with equal keys, so the last non-definite
            // version of a group wins.
            pending.groupBy { it.optLong("start_time", 0L) }.forEach { (start, items) -> stable[start] = items }
            pending = emptyList()
            val utterances = stable.values.flatten()
            if (utterances.isNotEmpty()) {
                // The body is reparsed from its string, so the caller's object is not modified.
                val output = JSONObject(body.toString())
                val newResult = JSONObject(result?.toString() ?: "{}").apply {
                    put("utterances", JSONArray(utterances))
                    put("text", utterances.joinToString("") { it.optString("text", "") })
                }
                return output.put("result", newResult)
            }
        }
        return body
    }
}
