/*
 * Checks a full request address and picks the transcription URLs to try. Full mode uses the
 * validated address as the single candidate. Auto mode defers to OpenAiEndpoint.transcriptions.
 */
package app.garvimex.transcribe

import java.net.URI

/** 校验完整请求地址:去掉首尾空白和尾部斜杠;地址非法时抛 IllegalArgumentException。 */
fun fullEndpoint(input: String): String {
    var trimmed = input.trim()
    // The length guard keeps a lone "/" from trimming to an empty string.
    if (trimmed.length > 1) trimmed = trimmed.trimEnd('/')
    val valid = when (OpenAiEndpoint.kind(trimmed)) {
        EndpointKind.Invalid -> false
        else -> {
            val uri = runCatching { URI(trimmed) }.getOrNull()
            // An address that fails to parse, or that carries user info or a fragment, is
            // rejected.
            uri != null && uri.userInfo == null && uri.rawFragment == null
        }
    }
    require(valid) { "请填写 http:// 或 https:// 开头的完整地址，不要包含账号信息或 # 片段" }
    return trimmed
}

/**
 * 转写请求端点,按顺序尝试:Full 恒为一项;Auto 由 OpenAiEndpoint.transcriptions
 * 给出候选。调用方仅在 404/405 时换下一项。Full 模式下地址非法时抛错。
 */
fun transcriptionEndpoints(endpoint: String, mode: CustomEndpointMode): List<String> = when (mode) {
    CustomEndpointMode.Full -> listOf(fullEndpoint(endpoint))
    CustomEndpointMode.Auto -> OpenAiEndpoint.transcriptions(endpoint)
}
