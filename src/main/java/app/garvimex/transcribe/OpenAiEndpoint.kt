package app.garvimex.transcribe

import java.net.URI

internal object OpenAiEndpoint {
    fun kind(input: String): EndpointKind {
        val uri = runCatching { URI(input.trim()) }.getOrNull() ?: return EndpointKind.Invalid
        val host = uri.host?.trim()?.lowercase() ?: return EndpointKind.Invalid
        if (host.isBlank()) return EndpointKind.Invalid
        return when (uri.scheme?.lowercase()) {
            "https" -> EndpointKind.Https
            "http" -> if (isLocalHost(host)) EndpointKind.LocalHttp else EndpointKind.PublicHttp
            else -> EndpointKind.Invalid
        }
    }

    private fun isLocalHost(host: String): Boolean {
        if (host == "localhost" || host.endsWith(".local") || host.endsWith("") || host == "::1") return true
        if (host.contains(':')) {
            return host.startsWith("") || host.startsWith("") ||
                host.startsWith("") || host.startsWith("") ||
                host.startsWith("") || host.startsWith("")
        }
        val octets = host.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
        if (octets.size != 4) return false
        return octets[0] == 127 ||
            octets[0] == 10 ||
            (octets[0] == 172 && octets[1] in 16..31) ||
            (octets[0] == 192 && octets[1] == 168) ||
            (octets[0] == 169 && octets[1] == 254) ||
            (octets[0] == 100 && octets[1] in 64..127)
    }

    fun bases(input: String): List<String> {
        val normalized = input.trim().trimEnd()
        val uri = runCatching { URI(normalized) }.getOrNull()
        require(
            kind(normalized) != EndpointKind.Invalid &&
                uri != null &&
                uri.userInfo == null &&
                uri.rawQuery == null &&
                uri.rawFragment == null
        ) { "请输入 http:// 或 https:// 开头的服务地址，不要包含密钥或查询参数" }
        val suffix = listOf("/audio/transcriptions", "/chat/completions", "/models")
            .firstOrNull(normalized::endsWith)
        val root = if (suffix != null) normalized.removeSuffix(suffix) else normalized
        val path = URI(root).path.orEmpty()
        val versioned = Regex("/v[0-9]+(?:beta[0-9]*)?$").containsMatchIn(path)
        return if (versioned) listOf(root) else if (suffix != null) listOf(root, root + "") else listOf(root + "", root)
    }

    fun transcriptions(input: String): List<String> = bases(input).map { "$it/audio/transcriptions" }
}
