/*
 * Classifies user-entered OpenAI-compatible endpoint URLs and fetches their model lists. kind
 * sorts a URL into https, local http, public http or invalid. bases validates the URL, strips a
 * known API suffix and yields candidate base URLs, from which transcriptions and fetchRemoteModels
 * build request URLs. fetchRemoteModels tries the candidates in order and stops at the first one
 * that returns a usable list.
 */
package app.garvimex.transcribe

import java.io.ByteArrayOutputStream
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal object OpenAiEndpoint {
    fun kind(input: String): EndpointKind {
        // Unparseable input, a missing or blank host, and any scheme other than http or https all
        // count as Invalid.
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
        // The four numeric parts are checked against the loopback, private, link-local and shared
        // carrier-grade address ranges.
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
        // Rejects anything kind calls Invalid, as well as credentials, query strings and fragments
        // in the URL, by throwing IllegalArgumentException with the shown message.
        require(
            kind(normalized) != EndpointKind.Invalid &&
                uri != null &&
                uri.userInfo == null &&
                uri.rawQuery == null &&
                uri.rawFragment == null
        ) { "请输入 http:// 或 https:// 开头的服务地址，不要包含密钥或查询参数" }
        // Only the first matching suffix is removed, so a pasted full endpoint such as
        // .../v1/chat/completions reduces to .../v1.
        val suffix = listOf("/audio/transcriptions", "/chat/completions", "/models")
            .firstOrNull(normalized::endsWith)
        val root = if (suffix != null) normalized.removeSuffix(suffix) else normalized
        val path = URI(root).path.orEmpty()
        // A path ending in a version segment such as /v1 or /v1beta2 is treated as complete and
        // yields a single candidate.
        val versioned = Regex("/v[0-9]+(?:beta[0-9]*)?$").containsMatchIn(path)
        return if (versioned) listOf(root) else if (suffix != null) listOf(root, root + "") else listOf(root + "", root)
    }

    fun transcriptions(input: String): List<String> = bases(input).map { "$it/audio/transcriptions" }
}

/**
 * 拉取兼容服务的模型列表：依次尝试各候选基址的 `/models`，404/405 时换下一个。
 * 响应体最多读取约 1MB；结束后关闭客户端的线程池和连接。
 */
suspend fun fetchRemoteModels(
    endpoint: String,
    key: String,
    client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10L, TimeUnit.SECONDS)
        .callTimeout(if (OpenAiEndpoint.kind(endpoint) == EndpointKind.LocalHttp) 60L else 25L, TimeUnit.SECONDS)
        .followRedirects(false)
        .build(),
): RemoteModels = withContext(Dispatchers.IO) {
    try {
        for (base in OpenAiEndpoint.bases(endpoint)) {
            val builder = Request.Builder().url("$base/models")
            if (key.isNotBlank()) builder.header("Authorization", "Bearer $key")
            // use closes the response whether the body is parsed, the base is skipped, or an
            // exception escapes.
            client.newCall(builder.build()).awaitResponse().use { response ->
                // 该基址不提供模型列表，换下一个候选
                if (response.code in setOf(404, 405)) return@use
                if (response.code in setOf(401, 403)) throw IllegalStateException("鉴权失败，请检查密钥")
                check(response.isSuccessful) { "拉取失败；可手动填写模型名称" }
                val bytes = response.body!!.byteStream().use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    // Reading stops once more than 1,000,000 bytes are buffered, so the size check
                    // below sees an oversized body after at most one 8 KB chunk past the limit.
                    while (output.size() <= 1_000_000) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
                check(bytes.size <= 1_000_000) { "模型列表过大，请手动填写" }
                val data = JSONObject(String(bytes, Charsets.UTF_8)).optJSONArray("data")
                    ?: throw IllegalStateException("服务未返回兼容的模型列表，可手动填写")
                // Entries without a non-blank id of at most 200 characters are dropped; the
                // remaining ids are deduplicated and sorted.
                val models = (0 until data.length()).mapNotNull { index ->
                    data.optJSONObject(index)?.optString("id")?.takeIf { it.isNotBlank() && it.length <= 200 }
                }.distinct().sorted()
                check(models.isNotEmpty()) { "没有可选模型，请手动填写" }
                return@withContext RemoteModels(base, models)
            }
        }
        throw IllegalStateException("服务没有提供模型列表，可手动填写模型名称")
    } catch (e: CancellationException) {
        throw e
    } catch (e: IllegalStateException) {
        throw e
    } catch (e: Exception) {
        throw IllegalStateException(modelServiceError(endpoint, e, "拉取失败，请检查地址和网络；也可手动填写模型"))
    } finally {
        // Shuts down the dispatcher executor and evicts pooled connections, which also applies to
        // a caller-supplied client.
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }
}
