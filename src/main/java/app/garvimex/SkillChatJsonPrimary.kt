package app.garvimex

import app.garvimex.digest.LlmClient
import app.garvimex.digest.LlmPreset
import app.garvimex.digest.LlmReply

/**
 * Makes the same chatJson call as SkillChatJsonSecondary, with the arguments in the same order.
 */
private class SkillChatJsonPrimary(
    private val client: LlmClient,
) {
    // The trailing boolean of chatJson keeps its default value.
    suspend operator fun invoke(
        preset: LlmPreset,
        apiKey: String,
        system: String,
        user: String,
    ): LlmReply = client.chatJson(preset, apiKey, system, user)
}
