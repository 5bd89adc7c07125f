package app.garvimex.digest

/** 一套可用的 LLM 端点。 */
data class LlmPreset(
    val id: String,
    val name: String,
    val baseUrl: String,
    val model: String,
)
