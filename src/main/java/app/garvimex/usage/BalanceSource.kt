package app.garvimex.usage

/**
 * Where to read an account's prepaid balance: the endpoint URL, the API key,
 * and an optional JSON path locating the balance figure in the response.
 */
class BalanceSource(
    val url: String,
    val key: String,
    val path: String?,
)
