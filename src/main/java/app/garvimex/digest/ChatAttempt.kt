/*
 * Runs one chat request per preset and key after checking the key and the input size; usage
 * carried by a failing LlmException is reported before the error is rethrown.
 */
package app.garvimex.digest

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class ChatAttempt(
    private val system: String,
    private val user: String,
    private val request:
        suspend (LlmPreset, String, String, String) -> LlmReply,
    private val failedUsage: suspend (LlmReply) -> Unit,
) : suspend (LlmPreset, String) -> LlmReply {
    override suspend fun invoke(
        preset: LlmPreset,
        key: String,
    ): LlmReply {
        try {
            if (key.isBlank() && !allowsEmptyKey(preset)) {
                throw LlmException(LlmError.Auth)
            }
            // Adding as Long keeps the sum from overflowing Int; for example, 3000 + 2000 = 5000
            // characters fails a 4000-character budget.
            if (system.length.toLong() + user.length >
                LlmInputBudget.inputChars(preset)
            ) {
                throw LlmInputLimitException()
            }
            return request(preset, key, system, user)
        } catch (error: LlmException) {
            error.usage?.let { usage ->
                withContext(NonCancellable) {
                    failedUsage(usage.copy(actualModel = preset.model))
                }
            }
            throw error
        }
    }
}
