/*
 * One recognized span with millisecond bounds and text, plus an optional speaker tag and original
 * text.
 */
package app.garvimex.transcribe

data class AsrSentence(
    val startMillis: Long,
    val endMillis: Long,
    val text: String,
    val speakerTag: String? = null,
    val originalText: String? = null,
)
