/*
 * Marks mails as read by POSTing their ids as a JSON array and parsing the reply into a
 * MailReadOutcome. Failed calls pass through unchanged, and an unparseable reply becomes a
 * NetworkError.
 */
package app.garvimex.yuban

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun YuBanApi.markMailsReadResult(ids: List<String>): ApiResult<MailReadOutcome> {
    // An empty list returns a zero-count outcome at once, and no request is sent.
    if (ids.isEmpty()) {
        return ApiResult.Ok(MailReadOutcome(0, 0, emptyList()))
    }
    return when (
        val result = call(
            "/api/mail/read",
            method = "POST",
            body = JSONObject().put("ids", JSONArray(ids)),
        )
    ) {
        is ApiResult.Ok -> runCatching { parseMailRead(result.value) }.fold(
            onSuccess = { ApiResult.Ok(it) },
            onFailure = { ApiResult.NetworkError("已读结果无法解析：${it.message}") },
        )

        is ApiResult.Unauthorized -> result
        is ApiResult.HttpError -> result
        is ApiResult.NetworkError -> result
        ApiResult.NoToken -> ApiResult.NoToken
    }
}
