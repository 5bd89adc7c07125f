/*
 * Wraps an AsrError; the message defaults to that error's human text.
 */
package app.garvimex.transcribe

class AsrException(
    val type: AsrError,
    val logId: String? = null,
    val detail: String = type.human,
    val concurrencyLimited: Boolean = false,
) : Exception(detail)
