package app.garvimex.yuban

/**
 * With out T, the failure variants typed ApiResult<Nothing> can stand for an ApiResult of any
 * type, so one NoToken object serves every call.
 */
sealed interface ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>
    /**
     * Transport-layer failure. Distinct from [HttpError], where the server was reached.
     */
    data class NetworkError(val message: String) : ApiResult<Nothing>
    /**
     * Token rejected: the server accepted the connection but refused auth.
     */
    data class Unauthorized(val message: String) : ApiResult<Nothing>
    /** Token missing. */
    data object NoToken : ApiResult<Nothing>
    /**
     * Server-side failure — Yuban was reached but returned an error.
     */
    data class HttpError(val code: Int, val message: String, val machineCode: String? = null) : ApiResult<Nothing>
}
