/*
 * Builds and sends push notifications over OkHttp to several chat and webhook channels, and routes
 * email, Notion and Markdown-folder pushes to their own senders. request turns a kind, format,
 * field map and message into one channel-specific POST, including any signature. send validates
 * the fields, picks the path for the kind and checks the channel's reply for refusal codes.
 * Failures are mapped through PushErrors, and cancellation is always rethrown. The injected now
 * clock supplies every timestamp and signature time in this file.
 */
package app.garvimex.push

import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId
import java.util.Base64
import java.util.concurrent.CancellationException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns the raw HMAC-SHA256 bytes of text keyed by secret; Kotlin's toByteArray encodes both as
 * UTF-8.
 */
fun hmac(secret: String, text: String): ByteArray =
    Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
        doFinal(text.toByteArray())
    }

fun String.jsonBody() =
    toRequestBody("application/json; charset=utf-8".toMediaType())

fun JSONObject.body() = toString().jsonBody()

/**
 * Replaces & first so that the entities added by the later replacements are not escaped a second
 * time.
 */
fun String.html() =
    replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/**
 * The suffix is 6 characters. For a 20-char string with limit 10, base is 4 and the result is 4
 * chars plus the suffix, 10 in all. If limit is below 6, the result is the bare suffix and so
 * longer than limit.
 */
fun String.truncate(limit: Int): String {
    if (length <= limit) return this
    val suffix = "\n（已截断）"
    val base = (limit - suffix.length).coerceAtLeast(0)
    // Cuts one char earlier when the cut would split a surrogate pair, so no lone high surrogate
    // ends the text.
    val cut = if (base > 0 && this[base - 1].isHighSurrogate()) base - 1 else base
    return take(cut) + suffix
}

class PushTransport(
    client: OkHttpClient = OkHttpClient(),
    private val smtp: SmtpSender = SmtpSender(),
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * notion and folder share this PushHttp, and with it the same client.
     */
    private val http = PushHttp(client)
    private val notion = NotionPush(http)
    private val folder = MarkdownFolderPush(http)

    /**
     * Validates the Markdown-folder fields, then runs FolderSync against the saved state with
     * maxWrites (20 by default). Any non-cancellation exception is rethrown as a classified
     * failure.
     */
    internal fun syncFolder(
        values: Map<String, String>,
        state: PushSyncState,
        files: Map<String, String>,
        keepResounds: Boolean,
        retainedBefore: Long,
        maxWrites: Int = 20,
    ): SyncBatch = classified(values) {
        PushFields.validate(PushKind.MarkdownFolder, values)
        FolderSync(FolderRemote(values, http), state)
            .run(files, keepResounds, retainedBefore, maxWrites)
    }

    /**
     * Sends a DailyMemory message whose memory has the date and an empty markdown, with true as
     * the last argument. Unlike send, an error is thrown rather than returned as a Result.
     */
    internal fun deleteNotionDay(values: Map<String, String>, date: String) {
        classified(values) {
            notion.send(
                values,
                PushFormat.Markdown,
                PushMessage("", "", PushTopic.DailyMemory, null, now(), memory = JSONObject().put("date", date).put("markdown", "")),
                true,
            )
        }
    }

    /**
     * CancellationException passes through unchanged so coroutine cancellation still works; every
     * other exception is replaced by PushErrors.failure.
     */
    private fun <T> classified(values: Map<String, String>, block: () -> T): T =
        try {
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exception: Exception) {
            throw PushErrors.failure(exception, values)
        }

    /**
     * rich is true for Markdown and Json. effectiveFormat maps Json to Markdown for channels that
     * only show text, so only PushPlus and Webhook see Json itself.
     */
    internal fun request(
        kind: PushKind,
        format: PushFormat,
        values: Map<String, String>,
        message: PushMessage,
    ): Request {
        PushFields.validate(kind, values)
        val builder = Request.Builder()
        val rich = format != PushFormat.Text
        val effectiveFormat = if (rich) PushFormat.Markdown else PushFormat.Text
        val body = when (kind) {
            PushKind.PushPlus -> {
                builder.url("https://www.pushplus.plus/send")
                JSONObject()
                    .put("token", values.getValue("token"))
                    .put("title", message.title)
                    .put("content", if (format == PushFormat.Json) message.envelope(format).toString() else message.rendered(format))
                    .put("template", when (format) {
                        PushFormat.Text -> "txt"
                        PushFormat.Markdown -> "markdown"
                        PushFormat.Json -> "json"
                    })
                    .apply { values["topic"]?.takeIf(String::isNotBlank)?.let { put("topic", it) } }
                    .body()
            }
            PushKind.ServerChan -> {
                // The send key sits in the URL path, so key K posts to the K.send endpoint.
                builder.url("https://sctapi.ftqq.com/${values.getValue("sendKey")}.send")
                FormBody.Builder()
                    .add("title", message.title)
                    .add("desp", message.rendered(effectiveFormat))
                    .build()
            }
            PushKind.WeCom -> {
                builder.url(values.getValue("webhook"))
                // The msgtype and the content key always match, and the title becomes the first
                // line of the content.
                JSONObject().put("msgtype", if (rich) "markdown" else "text")
                    .put(if (rich) "markdown" else "text", JSONObject().put("content", "${message.title}\n${message.rendered(effectiveFormat)}"))
                    .body()
            }
            PushKind.Webhook -> {
                builder.url(values.getValue("url"))
                // builder.header replaces earlier values, so an Authorization entry in the headers
                // field overrides this one, and the X-Garvimex headers set below override both.
                values["authorization"]?.takeIf(String::isNotBlank)?.let { builder.header("Authorization", it) }
                PushFields.headers(values["headers"].orEmpty()).forEach { (key, value) -> builder.header(key, value) }
                val envelope = message.envelope(PushFormat.Json)
                // Text output runs through renderedBody to strip Markdown. When the message has a
                // memory, its markdown replaces the title and body in both text formats.
                val rendered = when (format) {
                    PushFormat.Text -> renderedBody(
                        message.memory?.getString("markdown") ?: "${message.title}\n${message.rendered(PushFormat.Text)}",
                        PushFormat.Text,
                    )
                    PushFormat.Markdown -> message.memory?.getString("markdown")
                        ?: "# ${message.title}\n\n${message.rendered(PushFormat.Markdown)}"
                    PushFormat.Json -> envelope.toString()
                }
                // The date header falls back from the review date to memoryDate, then the memory's
                // date, then today in the system zone.
                val date = message.review?.date?.toString()
                    ?: message.memoryDate
                    ?: message.memory?.optString("date")?.takeIf(String::isNotBlank)
                    ?: Instant.ofEpochMilli(now()).atZone(ZoneId.systemDefault()).toLocalDate().toString()
                builder.header("X-Garvimex-Type", envelope.getString("type"))
                    .header("X-Garvimex-Date", date)
                    .header("X-Garvimex-Title", URLEncoder.encode(message.title, "UTF-8"))
                // The timestamp is in seconds. With now at 5000123 ms, the timestamp is 5000 and
                // the MAC covers "5000." plus the body. Each byte is masked with 255 so that
                // negative bytes print as two hex digits.
                values["signSecret"]?.takeIf(String::isNotBlank)?.let { secret ->
                    val timestamp = (now() / 1000).toString()
                    builder.header("X-Garvimex-Timestamp", timestamp)
                        .header(
                            "X-Garvimex-Signature",
                            "sha256=" + hmac(secret, "$timestamp.$rendered").joinToString("") {
                                "%02x".format(it.toInt() and 255)
                            },
                        )
                }
                rendered.toRequestBody(
                    when (format) {
                        PushFormat.Text -> "text/plain; charset=utf-8"
                        PushFormat.Markdown -> "text/markdown; charset=utf-8"
                        PushFormat.Json -> "application/json; charset=utf-8"
                    }.toMediaType(),
                )
            }
            PushKind.Feishu -> {
                builder.url(values.getValue("webhook"))
                val payload = if (!rich) {
                    JSONObject().put("msg_type", "text")
                        .put("content", JSONObject().put("text", "${message.title}\n${message.rendered(format)}"))
                } else {
                    JSONObject().put("msg_type", "interactive").put("card", JSONObject()
                        .put("header", JSONObject().put("title", JSONObject().put("tag", "plain_text").put("content", message.title)))
                        .put("elements", JSONArray().put(JSONObject().put("tag", "markdown").put("content", message.rendered(PushFormat.Markdown)))))
                }
                // Feishu takes the seconds timestamp and the sign inside the JSON body, not in the
                // URL.
                values["signSecret"]?.takeIf(String::isNotBlank)?.let { secret ->
                    val timestamp = now() / 1000
                    payload.put("timestamp", timestamp.toString())
                        .put("sign", feishuSign(timestamp, secret))
                }
                payload.body()
            }
            PushKind.DingTalk -> {
                // The timestamp here is in milliseconds. setQueryParameter replaces any timestamp
                // or sign already present in the webhook URL and encodes the Base64 value.
                val url = values.getValue("webhook").toHttpUrl().newBuilder()
                values["signSecret"]?.takeIf(String::isNotBlank)?.let { secret ->
                    val timestamp = now()
                    url.setQueryParameter("timestamp", timestamp.toString())
                        .setQueryParameter("sign", dingTalkSign(timestamp, secret))
                }
                builder.url(url.build())
                if (rich) {
                    JSONObject().put("msgtype", "markdown").put("markdown", JSONObject()
                        .put("title", message.title)
                        .put("text", "## ${message.title}\n\n${message.rendered(PushFormat.Markdown)}"))
                        .body()
                } else {
                    JSONObject().put("msgtype", "text").put("text", JSONObject().put("content", "${message.title}\n${message.rendered(format)}"))
                        .body()
                }
            }
            PushKind.Telegram -> {
                // The base URL defaults to the public Bot API, and a trailing slash is trimmed so
                // the path joins cleanly.
                val baseUrl = PushFields.default(values, "baseUrl", "https://api.telegram.org").trimEnd('/')
                // A message with a memory is sent as a Markdown file named after its date, with
                // the body truncated to 1000 chars as the caption.
                message.memory?.let { memory ->
                    builder.url("$baseUrl/bot${values.getValue("token")}/sendDocument")
                    MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("chat_id", values.getValue("chatId"))
                        .addFormDataPart("caption", message.body.truncate(1000))
                        .addFormDataPart(
                            "document",
                            "记忆-${memory.getString("date")}.md",
                            memory.getString("markdown").toRequestBody("text/markdown; charset=utf-8".toMediaType()),
                        ).build()
                } ?: run {
                    builder.url("$baseUrl/bot${values.getValue("token")}/sendMessage")
                    // The title is capped at 1000 chars and the body at 3999 minus the title
                    // length, so "title\nbody" is at most 4000 chars before HTML escaping.
                    val title = message.title.truncate(1000)
                    val body = message.rendered(if (rich) PushFormat.Markdown else PushFormat.Text).truncate(3999 - title.length)
                    JSONObject().put("chat_id", values.getValue("chatId"))
                        .put("text", if (rich) "<b>${title.html()}</b>\n${body.html()}" else "$title\n$body")
                        .apply { if (rich) put("parse_mode", "HTML") }
                        .body()
                }
            }
            // These kinds need several steps and are handled in send, never through a single
            // request.
            PushKind.Email, PushKind.Notion, PushKind.MarkdownFolder -> throw PushFailure("该通道需要多步发送")
        }
        return builder.post(body).build()
    }

    // Returns the outcome as a Result instead of throwing; cancellation still propagates.
    suspend fun send(
        kind: PushKind,
        format: PushFormat,
        values: Map<String, String>,
        message: PushMessage,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            PushFields.validate(kind, values)
            when (kind) {
                PushKind.Email -> {
                    // The stage is updated only when a trace is active.
                    PushTrace.current()?.stage = "发送"
                    smtp.send(values, format, message)
                }
                PushKind.Notion -> notion.send(values, format, message)
                PushKind.MarkdownFolder -> folder.send(values, format, message)
                else -> {
                    // Webhook replies are not read, so no refusal check runs for them.
                    val response = http.context(kind, values).execute(
                        request(kind, format, values, message),
                        readBody = kind != PushKind.Webhook,
                    )
                    if (kind != PushKind.Webhook) {
                        val body = response.json()
                        // Telegram needs ok == true. WeCom and DingTalk are read from errcode,
                        // other kinds from code, which must be 200 for PushPlus and 0 otherwise.
                        // For example, {"code":"200"} is refused because the string is not a
                        // Number.
                        val refused = when (kind) {
                            PushKind.Telegram -> body.opt("ok") != true
                            else -> {
                                val codeKey = if (kind in setOf(PushKind.WeCom, PushKind.DingTalk)) "errcode" else "code"
                                val successCode = if (kind == PushKind.PushPlus) 200.0 else 0.0
                                body.opt(codeKey) !is Number || body.getDouble(codeKey) != successCode
                            }
                        }
                        if (refused) throw PushFailure(PushErrors.refused(kind, body, values))
                    }
                }
            }
            Result.success(Unit)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exception: Exception) {
            Result.failure(PushErrors.failure(exception, values))
        }
    }

    companion object {
        /**
         * The key is "timestamp\nsecret" and the message is empty; the MAC is returned in Base64.
         */
        internal fun feishuSign(timestamp: Long, secret: String): String =
            Base64.getEncoder().encodeToString(hmac("$timestamp\n$secret", ""))

        /**
         * The key is the secret and the message is "timestamp\nsecret", where timestamp is in
         * milliseconds.
         */
        internal fun dingTalkSign(timestamp: Long, secret: String): String =
            Base64.getEncoder().encodeToString(hmac(secret, "$timestamp\n$secret"))

        /**
         * Strips Markdown only for Text. For example, "## Plan\n- [x] [doc](u)" becomes "Plan\ndoc
         * (u)": the heading marker goes first, then the link becomes "doc (u)", then the checkbox
         * item prefix is removed.
         */
        internal fun renderedBody(body: String, format: PushFormat): String =
            if (format != PushFormat.Text) body else body
                .replace(Regex("(?m)^\\s{0,3}#{1,6}\\s+"), "")
                .replace(Regex("!?\\[([^\\]]*)\\]\\(([^)]+)\\)"), "$1 ($2)")
                .replace(Regex("(?m)^([ \\t]*)[-*+]\\s+\\[[ xX]\\]\\s*"), "$1")
                .replace(Regex("(?m)^([ \\t]*)[-*+]\\s+"), "$1")
                .replace(Regex("(?m)^\\s*>\\s?"), "")
                .replace("**", "").replace("__", "").replace("`", "")
    }

}
