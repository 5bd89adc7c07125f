/*
 * Holds the API error code strings and turns an error into a Chinese hint for the user. A known
 * code picks its fixed text; otherwise the HTTP status 403, 404 or 409 decides, and anything else
 * falls back to the message.
 */
package app.garvimex.yuban

object AgentErrorCodes {
    const val VALIDATION_FAILED = "VALIDATION_FAILED"
    const val UNAUTHORIZED = "UNAUTHORIZED"
    const val FORBIDDEN = "FORBIDDEN"
    const val NOT_FOUND = "NOT_FOUND"
    const val CONFLICT = "CONFLICT"
    const val RATE_LIMITED = "RATE_LIMITED"
    const val RELAY_TIMEOUT = "RELAY_TIMEOUT"
    const val MODEL_UNAVAILABLE = "MODEL_UNAVAILABLE"
    const val BAD_REQUEST = "BAD_REQUEST"
    /**
     * The names of these two constants differ from their values, and hint matches the values, such
     * as APPROVAL_EXPIRED.
     */
    const val EXPIRED = "APPROVAL_EXPIRED"
    const val TOKEN_STALE = "APPROVAL_TOKEN_STALE"

    // Human hint for an API error: code first, then status fallback (403/404/409).
    fun hint(httpCode: Int?, code: String?, message: String): String? = when (code) {
        EXPIRED -> "审批已过期，重新发起一次任务后再批。"
        TOKEN_STALE -> "这个提案已变更，请打开最新版本再决定。"
        MODEL_UNAVAILABLE -> "模型档暂时不可用，任务转待确认。"
        // A validation error keeps the server's own message unless it is blank.
        VALIDATION_FAILED -> message.ifBlank { "字段校验失败。" }
        UNAUTHORIZED -> "令牌无效或已过期，去设置里重填。"
        FORBIDDEN -> "无权访问这个 Agent 的资源。"
        NOT_FOUND -> "对象不存在，下拉刷新一下。"
        CONFLICT -> "别处已修改，刷新后重试。"
        RATE_LIMITED -> "请求太密，稍等几秒再试。"
        RELAY_TIMEOUT -> "韩国中转超时，稍后重试，不算失败。"
        else -> when (httpCode) {
            403 -> "无权访问这个 Agent 的资源。"
            404 -> "对象不存在，下拉刷新一下。"
            409 -> "别处已修改，刷新后重试。"
            else -> message.ifBlank { "请求失败。" }
        }
    }
}
