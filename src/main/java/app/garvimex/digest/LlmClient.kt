package app.garvimex.digest

import app.garvimex.transcribe.OpenAiEndpoint
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * OpenAI 兼容的 chat/completions 客户端：JSON 回复、识图 JSON 回复与流式（SSE）回复。
 * 失败一律抛 [LlmException]（分好类）；用量随回复带回，或经 onUsage 回调。
 */
class LlmClient(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .build(),
) {
    /** 要求只输出 JSON 的一问一答；[thinking] 打开厂商的深度思考。 */
    suspend fun chatJson(
        preset: LlmPreset,
        apiKey: String,
        system: String,
        user: String,
        thinking: Boolean = false,
    ): LlmReply = complete(preset, apiKey, messages(system, user), thinking)

    /** 带一张图片（data URL）的 JSON 一问一答。 */
    suspend fun chatVisionJson(
        preset: LlmPreset,
        apiKey: String,
        system: String,
        user: String,
        imageDataUrl: String,
    ): LlmReply {
        val content = JSONArray()
            .put(JSONObject().put("type", "text").put("text", user))
            .put(JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", imageDataUrl)))
        val messages = messages(system, null).put(JSONObject().put("role", "user").put("content", content))
        return complete(preset, apiKey, messages, false)
    }

    /**
     * 流式对话：正文增量经 [onText]，用量经 [onUsage]。[tools] 非空时随请求发出；
     * [allowTools] 为 false 时不许模型这一轮调用工具。
     */
    suspend fun streamChat(
        preset: LlmPreset,
        apiKey: String,
        messages: JSONArray,
        tools: JSONArray,
        onText: (String) -> Unit,
        onUsage: (promptTokens: Long, completionTokens: Long) -> Unit,
        allowTools: Boolean = true,
    ): LlmStreamReply {
        val body = JSONObject()
            .put("model", preset.model)
            .put("messages", messages)
            .put("stream", true)
            .put("stream_options", JSONObject().put("include_usage", true))
        if (tools.length() > 0) {
            body.put("tools", tools)
            if (!allowTools) body.put("tool_choice", "none")
        }
        applyLlmOptions(preset, body)
        return post(preset, apiKey, body) { response ->
            val parser = LlmSseParser(onText, onUsage)
            val source = response.body!!.source()
            while (!parser.done) {
                val line = source.readUtf8Line() ?: break
                parser.line(line)
            }
            parser.finish()
        }
    }

    private fun messages(system: String, user: String?): JSONArray = JSONArray().apply {
        if (system.isNotBlank()) put(JSONObject().put("role", "system").put("content", system))
        if (user != null) put(JSONObject().put("role", "user").put("content", user))
    }

    private suspend fun complete(preset: LlmPreset, apiKey: String, messages: JSONArray, thinking: Boolean): LlmReply {
        val body = JSONObject()
            .put("model", preset.model)
            .put("messages", messages)
            .put("temperature", 0.2)
            .put("response_format", JSONObject().put("type", "json_object"))
            .put("stream", false)
        applyLlmOptions(preset, body, thinking)
        return post(preset, apiKey, body) { response ->
            val root = try {
                JSONObject(response.body!!.string())
            } catch (e: IOException) {
                throw e
            } catch (e: Exception) {
                throw LlmException(LlmError.Format, response.code)
            }
            val usage = root.optJSONObject("usage")
            val reply = LlmReply(
                content = "",
                promptTokens = usage?.optLong("prompt_tokens")?.coerceAtLeast(0) ?: 0L,
                completionTokens = usage?.optLong("completion_tokens")?.coerceAtLeast(0) ?: 0L,
            )
            val choice = root.optJSONArray("choices")?.optJSONObject(0)
                ?: throw LlmException(LlmError.Format, response.code, usage = reply)
            val message = choice.optJSONObject("message")
            // 被长度截断的回复不是完整的 JSON。
            if (choice.optString("finish_reason") == "length" || message == null || message.isNull("content")) {
                throw LlmException(LlmError.Format, response.code, usage = reply)
            }
            val content = message.optString("content")
            if (content.isBlank()) throw LlmException(LlmError.Format, response.code, usage = reply)
            reply.copy(content = content)
        }
    }

    /** 依次试端点的候选基址（404/405 换下一个），成功的响应交给 [read]。 */
    private suspend fun <T> post(preset: LlmPreset, apiKey: String, body: JSONObject, read: (Response) -> T): T {
        val bases = try {
            OpenAiEndpoint.bases(preset.baseUrl).distinct()
        } catch (e: IllegalArgumentException) {
            throw LlmException(LlmError.Network, detail = e.message ?: LlmError.Network.human)
        }
        val payload = body.toString().toRequestBody(JSON)
        var missing: LlmException? = null
        for (base in bases) {
            val request = Request.Builder().url("$base/chat/completions").post(payload).apply {
                if (apiKey.isNotBlank()) header("Authorization", "Bearer $apiKey")
            }.build()
            try {
                val call = http.newCall(request)
                val response = call.await()
                response.use {
                    if (it.code in setOf(404, 405)) {
                        missing = failure(it)
                        return@use
                    }
                    if (!it.isSuccessful) throw failure(it)
                    // A stopped caller cancels the call, so a stream blocked on its next line ends at once.
                    return coroutineScope {
                        val reading = async(Dispatchers.IO) { read(it) }
                        try { reading.await() } catch (e: CancellationException) { call.cancel(); throw e }
                    }
                }
            } catch (e: IOException) {
                // The stream that a stop cancelled fails here too; that ends as the stop.
                currentCoroutineContext().ensureActive()
                throw LlmException(LlmError.Network, detail = LlmError.Network.human)
            }
        }
        throw missing ?: LlmException(LlmError.Server)
    }

    /** 按状态码与错误体给 HTTP 失败分类。 */
    private fun failure(response: Response): LlmException {
        val text = runCatching { response.body?.string().orEmpty() }.getOrDefault("")
        val error = runCatching { JSONObject(text).optJSONObject("error") }.getOrNull()
        val code = listOf(error?.optString("code"), error?.optString("type")).joinToString(" ").lowercase()
        val type = when {
            response.code == 401 || response.code == 403 -> LlmError.Auth
            response.code == 402 || "insufficient" in code || "quota" in code -> LlmError.Quota
            response.code == 429 -> LlmError.RateLimit
            response.code == 408 -> LlmError.Network
            else -> LlmError.Server
        }
        val message = error?.optString("message").orEmpty().take(200)
        val detail = if (type == LlmError.Auth || message.isBlank()) type.human else "${type.human}：$message"
        return LlmException(type, response.code, detail)
    }

    private suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                continuation.resume(response) { _, value, _ -> value.close() }
            }

            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }
        })
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
