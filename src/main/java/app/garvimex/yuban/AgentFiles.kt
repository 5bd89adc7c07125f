/*
 * Fetches one agent's file listing, optionally under a given path, and parses it into entries. A
 * parse failure becomes a NetworkError carrying the exception message, and any other non-OK result
 * is returned unchanged.
 */
package app.garvimex.yuban

internal suspend fun YuBanApi.agentFiles(path: String, agentId: String): ApiResult<List<AgentFileEntry>> {
    // A blank path sends no query string at all; otherwise the path is URL-encoded, so slashes and
    // spaces survive as a single parameter.
    val query = if (path.isBlank()) "" else "?path=" + android.net.Uri.encode(path)
    return when (val raw = call("/api/agents/" + android.net.Uri.encode(agentId) + "/files$query")) {
        is ApiResult.Ok -> runCatching {
            AgentParsers.files(raw.value)
        }.fold(
            onSuccess = { ApiResult.Ok(it) },
            onFailure = { ApiResult.NetworkError("文件列表无法解析：${it.message}") },
        )
        is ApiResult.Unauthorized -> raw
        ApiResult.NoToken -> ApiResult.NoToken
        is ApiResult.HttpError -> raw
        is ApiResult.NetworkError -> raw
    }
}
