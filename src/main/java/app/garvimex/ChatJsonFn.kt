package app.garvimex

import app.garvimex.digest.LlmClient
import app.garvimex.digest.LlmPreset
import app.garvimex.digest.LlmReply

// The trailing flag of chatJson keeps its default value.
fun chatJsonFn(client: LlmClient): suspend (LlmPreset, String, String, String) -> LlmReply =
    client::chatJson
