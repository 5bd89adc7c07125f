/*
 * Deletes a batch of mails by ID in one POST and parses the reply into a MailDeleteOutcome.
 * Unauthorized, HTTP and network failures are returned exactly as they came from call.
 */
package app.garvimex.yuban

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun YuBanApi.deleteMails(ids: List<String>): ApiResult<MailDeleteOutcome> {
    // No IDs means no request: an outcome built from zeros and an empty list is returned directly.
    if (ids.isEmpty()) return ApiResult.Ok(MailDeleteOutcome(0, 0, emptyList()))
    return when (
        val raw = call(
            "/api/mail/delete",
            method = "POST",
            body = JSONObject().put("ids", JSONArray(ids)),
        )
    ) {
        is ApiResult.Ok -> runCatching { parseMailDelete(raw.value) }
            .fold(
                onSuccess = { ApiResult.Ok(it) },
                onFailure = { ApiResult.NetworkError("删除结果无法解析：${it.message}") },
            )
        is ApiResult.Unauthorized -> raw
        ApiResult.NoToken -> ApiResult.NoToken
        is ApiResult.HttpError -> raw
        is ApiResult.NetworkError -> raw
    }
}
