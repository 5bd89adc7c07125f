/*
 * Posts an approve request with a token and note for one approval, with the ID URL-encoded into
 * the path, and parses the reply into an ApprovalSnapshot. Unauthorized, HTTP and network results
 * pass through as returned by call.
 */
package app.garvimex.yuban

import org.json.JSONObject

internal suspend fun YuBanApi.approveApproval(
    token: String,
    note: String,
    id: String,
): ApiResult<ApprovalSnapshot> {
    // Both fields are always sent, even when note is empty.
    val body = JSONObject().put("token", token).put("note", note)
    return when (val raw = call("/api/approvals/${android.net.Uri.encode(id)}/approve", method = "POST", body = body)) {
        is ApiResult.Ok -> runCatching {
            AgentParsers.approvalSnapshot(raw.value)
        }.fold(
            onSuccess = { ApiResult.Ok(it) },
            onFailure = { ApiResult.NetworkError("审批结果无法解析：${it.message}") },
        )
        is ApiResult.Unauthorized -> raw
        ApiResult.NoToken -> ApiResult.NoToken
        is ApiResult.HttpError -> raw
        is ApiResult.NetworkError -> raw
    }
}
