/*
 * Mutates a chat request body in place for specific providers and models, chosen by the lowercased
 * base URL host and model name. Only the first matching branch applies, and unmatched pairs leave
 * the body untouched. The thinking flag is read only by the first three branches, and stream only
 * by the OpenAI and bigmodel branches.
 */
package app.garvimex.digest

import java.net.URI
import org.json.JSONObject

/** 按厂商和模型调整请求字段。 */
fun applyLlmOptions(preset: LlmPreset, body: JSONObject, thinking: Boolean = false) {
    // An unparseable URL or missing host yields an empty host, so only the DeepSeek alias branch
    // can still match.
    val host = runCatching { URI(preset.baseUrl).host.orEmpty().lowercase() }.getOrDefault("")
    val name = preset.model.lowercase()
    val stream = body.optBoolean("stream")
    // DeepSeek 的快速模型别名。
    val deepSeekSpeedAlias = name == "deepseek-flash" || name.startsWith("deepseek-v4") || (name.contains("deepseek") && name.contains("v4") && name.contains("flash"))
    // The siliconflow host is excluded here because its own branch below uses enable_thinking
    // rather than a thinking object.
    if (host != "api.siliconflow.cn" && deepSeekSpeedAlias) if (thinking) think(body) else noThinking(body)
    else if (host == "ark.cn-beijing.volces.com") if (thinking) think(body) else noThinking(body)
    else if (host == "api.siliconflow.cn" && name in setOf("qwen/qwen3.5-35b-a3b", "deepseek-ai/deepseek-v4.1-flash")) {
        // With thinking off, only the flag is set and any existing max_tokens is kept.
        if (thinking) body.put("enable_thinking", true).put("max_tokens", 32768) else body.put("enable_thinking", false)
    }
    else if (host == "api.moonshot.cn" && name.startsWith("kimi-k3")) body.also { it.remove("temperature") }.put("reasoning_effort", "low").also { completionLimit(it, 16384) }
    else if (host == "api.openai.com" && (name.startsWith("gpt-5.4") || name.startsWith("gpt-5.6"))) body.also { it.remove("temperature") }.put("reasoning_effort", "none").also { completionLimit(it, if (stream) 1800 else 8192) }
    else if (host == "open.bigmodel.cn" && name.startsWith("glm-5.3")) body.put("temperature", 1.0).put("top_p", 0.95).put("thinking", JSONObject().put("type", "enabled").put("clear_thinking", false)).put("max_tokens", 16384).also { if (stream) it.put("tool_stream", true) }
    else if (host == "api.minimax.cn" && name.startsWith("minimax-m3")) body.also { it.remove("temperature"); it.remove("response_format") }.put("reasoning_split", true).also { completionLimit(it, 16384) }.also { if (name.startsWith("minimax-m3.1")) it.put("reasoning_effort", "low") else noThinking(it) }
    else if ((host.endsWith(".maas.aliyuncs.com") || host == "dashscope.aliyuncs.com") && name in setOf("qwen-flash", "qwen-plus")) body.put("enable_thinking", false)
    else if (host == "api.stepfun.com" && name == "step-3.5-flash-2603") body.put("reasoning_effort", "low").put("max_tokens", 16384)
    else if (host == "tokenhub.tencentmaas.com" && name in setOf("hy3", "hy4-preview")) body.put("reasoning_effort", "low").put("max_tokens", 16384)
}

private fun noThinking(body: JSONObject) {
    body.put("thinking", JSONObject().put("type", "disabled"))
}

/**
 * The output cap is moved rather than duplicated, so the body ends up with only
 * max_completion_tokens.
 */
private fun completionLimit(body: JSONObject, output: Int) {
    body.remove("max_tokens")
    body.put("max_completion_tokens", output)
}

private fun think(body: JSONObject) {
    body.put("thinking", JSONObject().put("type", "enabled"))
    body.put("max_tokens", 32768)
}
