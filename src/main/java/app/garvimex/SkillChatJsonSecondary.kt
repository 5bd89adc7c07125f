package app.garvimex

import app.garvimex.digest.LlmClient
import app.garvimex.digest.LlmPreset
import app.garvimex.digest.LlmReply

/**
 * Mirrors SkillChatJsonPrimary exactly, so keep the two in step if the call changes.
 */
private class SkillChatJsonSecondary(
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
