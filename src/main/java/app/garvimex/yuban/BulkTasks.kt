/*
 * Applies one action to a batch of task IDs in a single POST and parses the reply into a
 * BulkOutcome. The number of requested IDs is also passed to the parser.
 */
package app.garvimex.yuban

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun YuBanApi.bulkTasks(ids: List<String>, action: String): ApiResult<BulkOutcome> {
    // An empty ID list returns BulkOutcome(0, 0) without making any request.
    if (ids.isEmpty()) return ApiResult.Ok(BulkOutcome(0, 0))
    return when (
        val raw = call(
            "/api/agent/tasks/bulk",
            method = "POST",
            body = JSONObject().put("ids", JSONArray(ids)).put("action", action),
        )
    ) {
        is ApiResult.Ok -> runCatching { parseBulk(raw.value, ids.size) }
            .fold(
                onSuccess = { ApiResult.Ok(it) },
                onFailure = { ApiResult.NetworkError("批量结果无法解析：${it.message}") },
            )
        is ApiResult.Unauthorized -> raw
        ApiResult.NoToken -> ApiResult.NoToken
        is ApiResult.HttpError -> raw
        is ApiResult.NetworkError -> raw
    }
}
