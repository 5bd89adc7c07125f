/*
 * Builds multipart form bodies for a custom transcription endpoint and pulls the transcript out of
 * its JSON reply, turning error status codes into AsrException.
 */
@file:JvmName("ConfiguredAsrProviderKt")

package app.garvimex.transcribe

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

internal fun customAsrBody(
    audio: AsrAudio,
    model: String,
    words: List<String>,
    withPrompt: Boolean = true,
): MultipartBody {
    // Only ogg and wav get their own type; any other format is sent as audio/mp4.
    val type = when (audio.format) {
        "ogg" -> "audio/ogg"
        "wav" -> "audio/wav"
        else -> "audio/mp4"
    }
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("model", model)
        .addFormDataPart("file", audio.file.name, audio.file.asRequestBody(type.toMediaType()))
        .addFormDataPart("response_format", "json")
    if (withPrompt) {
        Hotwords.customPrompt(words).takeIf { it.isNotEmpty() }?.let { body.addFormDataPart("prompt", it) }
    }
    return body.build()
}

@Throws(AsrException::class)
internal fun transcriptionText(json: JSONObject): String {
    // A text field wins even when base_resp also reports an error.
    if (json.has("text")) return json.optString("text").trim()
    when (json.optJSONObject("base_resp")?.optInt("status_code", 0) ?: 0) {
        0 -> Unit
        1004 -> throw AsrException(AsrError.Auth, detail = "鉴权失败，请检查密钥")
        else -> throw AsrException(AsrError.Protocol, detail = "服务返回错误，请检查地址、密钥和参数")
    }
    // Reached when the status is 0 or absent but the reply has no text.
    throw AsrException(AsrError.Protocol)
}
