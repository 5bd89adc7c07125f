/*
 * One model response's text, its token counts and an optional reported model name.
 */
package app.garvimex.digest

data class LlmReply(
    val content: String,
    val promptTokens: Long,
    val completionTokens: Long,
    val actualModel: String? = null,
)
