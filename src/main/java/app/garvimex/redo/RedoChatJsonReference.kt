package app.garvimex.redo

import app.garvimex.digest.LlmClient
import app.garvimex.digest.LlmPreset
import app.garvimex.digest.LlmReply

/** chatJson 的四參數呼叫，布林參數取預設值。 */
private suspend fun LlmClient.chatJson(
    preset: LlmPreset, apiKey: String, system: String, user: String
): LlmReply = chatJson(preset, apiKey, system, user)
