/*
 * Turns a failed model-service request into a short message for the user. It walks the exception's
 * cause chain and matches the first category found: unknown host, timeout, or a refused or
 * unroutable connection. Any other failure gets the caller's fallback.
 */
package app.garvimex.transcribe

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException

internal fun modelServiceError(
    endpoint: String,
    error: Throwable,
    fallback: String,
    status: Int = 0,
): String {
    if (status == 401 || status == 403) return ""
    // At most eight links of the cause chain are inspected, so a very deep or cyclic cause chain
    // cannot loop forever.
    val chain = generateSequence(error) { it.cause }.take(8).toList()
    return when {
        chain.any { it is UnknownHostException } -> "找不到这个地址，请检查拼写"
        chain.any { it is SocketTimeoutException || it is InterruptedIOException } ->
            "等待超时：本地模型首次加载可能较慢，稍后再试"
        chain.isEmpty() -> fallback
        chain.any { it is ConnectException || it is NoRouteToHostException } -> {
            val uri = runCatching { URI(endpoint.trim()) }.getOrNull()
            val host = uri?.host.orEmpty()
            val port = uri?.port?.takeIf { it >= 0 } ?: if (uri?.scheme == "https") 443 else 80
            val local = OpenAiEndpoint.kind(endpoint.replaceFirst("https://", "http://")) == EndpointKind.LocalHttp
            "$host:$port：确认服务已启动，手机和它在同一网络" +
                if (local) "。Ollama 需在电脑上设置 OLLAMA_HOST=0.0.0.0 才能被局域网访问" else ""
        }
        else -> fallback
    }
}
