/*
 * Runs one streaming chat for a preset and key, passing text chunks to onText and marking the
 * shared session once a non-empty chunk arrives. Token counts reported by the client are kept
 * locally and passed to usage in the finally block, whether the stream succeeds, fails or is
 * cancelled. The key is stored on the session only when streamChat returns normally.
 */
package app.garvimex.digest

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal class StreamAttempt(
    private val client: LlmClient,
    private val messages: JSONArray,
    private val tools: JSONArray,
    private val allowTools: Boolean,
    private val session: LlmFailover.StreamSession,
    private val onText: (String) -> Unit,
    private val usage:
        suspend (promptTokens: Long, completionTokens: Long) -> Unit,
) : suspend (LlmPreset, String) -> LlmStreamReply {
    override suspend fun invoke(
        preset: LlmPreset,
        key: String,
    ): LlmStreamReply {
        // These stay zero if the key check throws or the client reports no counts, so usage then
        // receives 0 and 0.
        var promptTokens = 0L
        var completionTokens = 0L
        try {
            if (key.isBlank() && !allowsEmptyKey(preset)) {
                throw LlmException(LlmError.Auth)
            }
            val reply =
                client.streamChat(
                    preset,
                    key,
                    messages,
                    tools,
                    {
                        if (it.isNotEmpty()) {
                            session.emitted = true
                        }
                        onText(it)
                    },
                    { prompt, completion ->
                        promptTokens = prompt
                        completionTokens = completion
                    },
                    allowTools,
                )
            session.key = key
            return reply
        } finally {
            withContext(NonCancellable) {
                usage(promptTokens, completionTokens)
            }
        }
    }
}
