/*
 * Flags a concurrency-limit error from HTTP 429, code 55000031, or a case-insensitive rate-limit
 * keyword in the message.
 */
@file:JvmName("DoubaoConcurrencyKt")

package app.garvimex.transcribe

fun doubaoLimited(code: Long?, http: Int? = null, message: String? = null): Boolean {
    if (http == 429 || code == 55000031L) return true
    val text = message?.lowercase() ?: return false
    return listOf("concurrent", "concurrency", "qps", "rate limit", "并发", "限流")
        .any(text::contains)
}
