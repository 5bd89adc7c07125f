/*
 * Requests a clamped number of tasks for one agent and turns each JSON object into a TaskItem
 * using parseTask. It then overrides the agent and fleet job identifiers, reading either camelCase
 * or snake_case keys. A parse failure becomes a NetworkError.
 */
package app.garvimex.yuban

import org.json.JSONArray

import kotlin.ranges.coerceIn

internal suspend fun YuBanApi.agentTasks(agentId: String, limit: Int): ApiResult<List<TaskItem>> {
    // Keeps the limit between 1 and 100, so 0 becomes 1 and 250 becomes 100.
    val safeLimit = limit.coerceIn(1, 100)
    return when (val raw = call("/api/agents/${android.net.Uri.encode(agentId)}/tasks?limit=$safeLimit")) {
        is ApiResult.Ok -> {
            val payload = raw.value
            // Reads the list from "items" or else "tasks"; if neither is an array, the result is
            // an empty list rather than an error.
            val items = payload.optJSONArray("items") ?: payload.optJSONArray("tasks") ?: JSONArray()
            runCatching {
                buildList {
                    for (i in 0 until items.length()) {
                        // Array entries that are not objects are skipped.
                        val o = items.optJSONObject(i) ?: continue
                        val task = parseTask(o)
                        add(
                            task.copy(
                                agentId = o.stringOrNull("agentId") ?: o.stringOrNull("agent_id") ?: agentId,
                                fleetJobId =
                                    o.stringOrNull("fleetJobId") ?: o.stringOrNull("fleet_job_id"),
                            ),
                        )
                    }
                }
            }.fold(
                onSuccess = { ApiResult.Ok(it) },
                onFailure = { ApiResult.NetworkError("任务列表无法解析：${it.message}") },
            )
        }
        is ApiResult.Unauthorized -> raw
        ApiResult.NoToken -> ApiResult.NoToken
        is ApiResult.HttpError -> raw
        is ApiResult.NetworkError -> raw
    }
}
