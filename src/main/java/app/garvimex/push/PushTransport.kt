package app.garvimex.push

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

fun hmac(secret: String, text: String): ByteArray =
    Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
        doFinal(text.toByteArray())
    }

fun String.jsonBody() =
    toRequestBody("application/json; charset=utf-8".toMediaType())

fun JSONObject.body() = toString().jsonBody()

/**
 * Ampersand goes first so entities added later are not escaped again.
 */
fun String.html() =
    replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

fun String.truncate(limit: Int): String {
    if (length <= limit) return this
    val suffix = "\n（已截断）"
    val base = (limit - suffix.length).coerceAtLeast(0)
    // Step back one char so a surrogate pair is never split. Example: limit 10, suffix 6 chars,
    // cut at 4.
    val cut = if (base > 0 && this[base - 1].isHighSurrogate()) base - 1 else base
    return take(cut) + suffix
}
