/*
 * Holds recognized sentences, a duration in milliseconds and an optional log id.
 */
package app.garvimex.transcribe

data class AsrResult(
    val sentences: List<AsrSentence>,
    val durationMillis: Long,
    val logId: String? = null,
)
