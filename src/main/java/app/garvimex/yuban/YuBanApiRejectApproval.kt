/*
 * Rejects one approval by POSTing the token and reason to a path that carries the URL-encoded id,
 * then parses the reply into an ApprovalSnapshot. Call failures pass through unchanged, and parse
 * failures become a NetworkError.
 */
package app.garvimex.yuban

import android.net.Uri
import org.json.JSONObject

internal suspend fun YuBanApi.rejectApprovalResult(
    token: String,
    reason: String,
    id: String,
): ApiResult<ApprovalSnapshot> {
    val body = JSONObject().put("token", token).put("reason", reason)
    // Uri.encode keeps an id that contains slashes or spaces inside a single path segment.
    return when (val r = call("/api/approvals/${Uri.encode(id)}/reject", "POST", body)) {
        is ApiResult.Ok -> runCatching { AgentParsers.approvalSnapshot(r.value) }
            .fold(
                onSuccess = { ApiResult.Ok(it) },
                onFailure = { ApiResult.NetworkError("审批结果无法解析：${it.message}") },
            )
        is ApiResult.Unauthorized -> r
        is ApiResult.HttpError -> r
        is ApiResult.NetworkError -> r
        ApiResult.NoToken -> ApiResult.NoToken
    }
}
