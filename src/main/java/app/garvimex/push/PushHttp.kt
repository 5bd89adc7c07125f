/*
 * Sends push-channel HTTP requests through a copy of the given OkHttp client with redirects and
 * retries turned off and every timeout set to 10 seconds, and turns each call into a PushResponse
 * or a PushFailure. context() returns a copy bound to a channel kind and values, which are used
 * only to build error messages. execute() sets the trace stage, then executeRaw() checks the
 * status and reads a capped body.
 */
package app.garvimex.push

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class PushHttp(
    client: OkHttpClient,
    private val kind: PushKind? = null,
    private val values: Map<String, String> = emptyMap(),
) {
    private val client = client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(10, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * The already-configured client is passed in, and the constructor applies the same settings to
     * it again.
     */
    fun context(kind: PushKind, values: Map<String, String>) =
        PushHttp(client, kind, values)

    fun execute(
        request: Request,
        allowed: Set<Int> = emptySet(),
        readBody: Boolean = true,
    ): PushResponse {
        try {
            PushTrace.current()?.stage = "发送"
            return executeRaw(request, allowed, readBody)
        } catch (error: CancellationException) {
            // Cancellation is rethrown as-is so it is not wrapped as a push failure.
            throw error
        } catch (error: Exception) {
            // Every other exception, including PushFailure thrown by executeRaw, is rebuilt
            // through PushErrors.failure with the values and the request URL.
            throw PushErrors.failure(error, values, request.url.toString())
        }
    }

    private fun executeRaw(
        request: Request,
        allowed: Set<Int>,
        readBody: Boolean,
    ): PushResponse =
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful && response.code !in allowed) {
                // Status codes listed in allowed skip this branch and come back as normal
                // responses.
                val http = PushErrors.status(
                    response.code,
                    kind == PushKind.MarkdownFolder,
                )
                // A JSON error body, peeked up to 64 KiB, is added only for kinds other than
                // Webhook and MarkdownFolder, and only when kind is set. A body that fails to
                // parse gives null.
                val refused =
                    runCatching { JSONObject(response.peekBody(64 * 1024).string()) }.getOrNull()
                        ?.takeIf { kind != null && kind !in setOf(PushKind.Webhook, PushKind.MarkdownFolder) }
                        ?.let { kind?.let { type -> PushErrors.refused(type, it, values) } }
                val message = http + refused?.let { "；$it" }.orEmpty()
                throw PushFailure(message)
            }
            val text = if (readBody) response.body?.use { body ->
                // Response ceiling; a body reaching it is rejected.
                val limit = 64 * 1024L
                val declared = body.contentLength()
                // An unknown length is -1, so it passes this check and is capped by the loop.
                if (declared > limit) throw PushFailure("推送服务响应过大")
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                val input = body.byteStream()
                while (output.size() < limit) {
                    // Each read asks for at most the bytes left before the limit.
                    val read = input.read(buffer, 0, minOf(buffer.size, (limit - output.size()).toInt()))
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
                // A body of 65535 bytes is accepted, while one of exactly 65536 bytes is rejected.
                if (output.size() == limit.toInt()) throw PushFailure("推送服务响应过大")
                output.toString(Charsets.UTF_8.name())
            }.orEmpty() else ""
            PushResponse(response.code, text, response.header("ETag"))
        }
}
