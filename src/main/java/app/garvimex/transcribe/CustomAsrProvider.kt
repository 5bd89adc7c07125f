/*
 * Sends recorded audio to a user-configured HTTP transcription service and turns the JSON reply
 * into an AsrResult. Settings supply the endpoint, model and mode, and transcriptionEndpoints
 * expands them into candidate URLs that are tried in order. A 404 or 405 moves on to the next
 * candidate, and any other failure ends the loop with an AsrException. beforeAudio runs once,
 * before the first request is awaited. Each recognize call builds its own OkHttp client and
 * releases it in finally.
 */
package app.garvimex.transcribe

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** 自定义端点转写:上传音频,按端点候选依次请求。 */
class CustomAsrProvider(
    private val settings: AndroidTranscribeSettings,
    private val hotwords: () -> List<String> = { emptyList() },
) : AsrProvider {
    override suspend fun recognize(
        audio: AsrAudio,
        key: String,
        beforeAudio: suspend () -> Unit,
    ): AsrResult = withContext(Dispatchers.IO) {
        val endpoint = settings.customEndpoint
        val model = settings.customModel
        val mode = settings.customEndpointMode
        // Full mode throws IllegalArgumentException for a bad address, and that error is reported
        // here as a Protocol error.
        val endpoints = try {
            transcriptionEndpoints(endpoint, mode)
        } catch (error: Throwable) {
            throw AsrException(AsrError.Protocol)
        }
        if (endpoints.isEmpty() || model.isBlank()) throw AsrException(AsrError.Protocol)
        // callTimeout 限制整次请求:readTimeout 在每次读到数据时都会重置。
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.MINUTES)
            .callTimeout(8, TimeUnit.MINUTES)
            .build()
        // The last flag is true in Auto mode whatever customPrompt holds, and the same body is
        // posted to every candidate.
        val body = customAsrBody(
            audio,
            model,
            hotwords(),
            mode == CustomEndpointMode.Auto ||
                settings.customPrompt.value,
        )
        // call keeps the most recent request so that finally can cancel it when cancellation or an
        // error escapes the loop.
        var call: Call? = null
        // This flag keeps beforeAudio from running again when a later candidate is tried.
        var beforeAudioCalled = false
        try {
            for (url in endpoints) {
                val builder = Request.Builder().url(url)
                if (key.isNotBlank()) builder.header("Authorization", "Bearer $key")
                // beforeAudio 在等待响应、发出音频之前调用。
                val pending = client.newCall(builder.post(body).build()).also { call = it }
                val attempt = try {
                    if (!beforeAudioCalled) {
                        beforeAudio()
                        beforeAudioCalled = true
                    }
                    pending.awaitResponse().use { response ->
                        if (response.code in setOf(404, 405))
                            // Returning null leaves attempt null, so the loop continues with the
                            // next URL.
                            return@use null // 该路径不存在,换下一个候选
                        when {
                            response.code in setOf(401, 403) ->
                                throw AsrException(AsrError.Auth, detail = "鉴权失败，请检查密钥")
                            // For example, a 429 or 503 maps to Server, while a 400 or 422 maps to
                            // Protocol.
                            !response.isSuccessful -> throw AsrException(
                                if (response.code >= 500 || response.code == 429) AsrError.Server else AsrError.Protocol,
                            )
                        }
                        val buffer = ByteArrayOutputStream()
                        response.body!!.byteStream().use { input ->
                            val chunk = ByteArray(8192)
                            // The loop can overshoot by one chunk. A buffer holding exactly
                            // 1,000,000 bytes still reads again, so a larger body reaches
                            // 1,008,192 bytes and is rejected below. A body of exactly 1,000,000
                            // bytes hits end-of-stream and is accepted.
                            while (buffer.size() <= 1_000_000) {
                                val read = input.read(chunk)
                                if (read < 0) break
                                buffer.write(chunk, 0, read)
                            }
                        }
                        val bodyBytes = buffer.toByteArray()
                        if (bodyBytes.size > 1_000_000) throw AsrException(AsrError.Protocol) // 封顶 1 MB
                        val text = transcriptionText(JSONObject(String(bodyBytes)))
                        // The whole transcript becomes one sentence covering 0 to durationMillis,
                        // and a blank transcript yields no sentences.
                        AsrResult(
                            sentences = if (text.isBlank()) emptyList()
                            else listOf(
                                AsrSentence(0, audio.durationMillis, text, null),
                            ),
                            durationMillis = audio.durationMillis,
                            logId = null,
                        )
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: AsrException) {
                    throw error
                } catch (error: IOException) {
                    throw AsrException(AsrError.Network, detail = modelServiceError(endpoint, error, AsrError.Network.human))
                }
                if (attempt != null) return@withContext attempt
            }
            // Reached only when every candidate answered 404 or 405.
            throw AsrException(AsrError.Protocol)
        } finally {
            call?.cancel()
            // This releases the per-call client's threads and pooled connections.
            client.dispatcher.executorService.shutdown()
            client.connectionPool.evictAll()
        }
    }
}
