/*
 * Voice-input context: source app, package, optional title and surrounding text.
 */
package app.garvimex.transcribe

data class VoiceInputMeta(
    val app: String,
    val packageName: String,
    val title: String?,
    val before: String?,
    val after: String?,
)
