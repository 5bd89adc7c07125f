/*
 * Implements CalendarRemote over OkHttp: pull fetches events from the configured base URL,
 * optionally since a server time, and push posts the given events as one JSON array. Both build
 * their URL from the store's base URL, set the Authorization header through applyAuth, and hand
 * the request to execute. execute turns a missing token, a 401, any other HTTP error, a parse
 * error and thrown exceptions into CalendarRemoteResult.Failed, each with its own CalendarFailure
 * kind. The companion converts CalendarEvent to and from JSONObject for both directions.
 */
package app.garvimex.yuban.calendar

import app.garvimex.yuban.YuBanSecureStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** 通过 HTTP 与煜办日历接口同步 [CalendarEvent]。 */
class HttpCalendarRemote(private val store: YuBanSecureStore) : CalendarRemote {
    /**
     * One client is reused for every call: connecting waits up to 8 seconds, and reading and
     * writing up to 30 seconds each.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Runs on the IO dispatcher because execute blocks the thread. An unparsable base URL fails as
     * Network before the token is checked. A null or blank since leaves out the query parameter. A
     * blank serverTime in the reply becomes null.
     */
    override suspend fun pull(since: String?): CalendarRemoteResult<CalendarPullPage> =
        withContext(Dispatchers.IO) {
            val root = runCatching { store.baseUrl().trimEnd(*charArrayOf()).toHttpUrlOrNull() }.getOrNull()
                ?: return@withContext CalendarRemoteResult.Failed(
                    CalendarFailure.Network, "煜办地址无效",
                )
            val url = root.newBuilder()
                .addPathSegments("api/yuban/calendar/pull")
                .apply { if (!since.isNullOrBlank()) addQueryParameter("since", since) }
                .build()
            execute(applyAuth(Request.Builder().url(url).get()).build()) { body ->
                val o = JSONObject(body)
                CalendarPullPage(
                    events = o.optJSONArray("events").toEvents(),
                    serverTime = o.optString("serverTime").ifBlank { null },
                )
            }
        }

    /**
     * Sends every given event in a single body of the form {"events":[...]}, including events
     * marked deleted; an empty list still posts an empty array. The response body is ignored, so a
     * successful reply yields Ok(Unit).
     */
    override suspend fun push(events: List<CalendarEvent>): CalendarRemoteResult<Unit> =
        withContext(Dispatchers.IO) {
            val root = runCatching { store.baseUrl().trimEnd(*charArrayOf()).toHttpUrlOrNull() }.getOrNull()
                ?: return@withContext CalendarRemoteResult.Failed(
                    CalendarFailure.Network, "煜办地址无效",
                )
            val url = root.newBuilder().addPathSegments("api/yuban/calendar/push").build()
            val payload = JSONObject().put(
                "events",
                JSONArray().apply { events.forEach { put(toJson(it)) } },
            )
            execute(
                applyAuth(Request.Builder().url(url).post(payload.toString().toRequestBody(jsonType)))
                    .build(),
            ) { }
        }

    /** 无 token 或空白 token 时不发送 Authorization 头。 */
    private fun applyAuth(builder: Request.Builder): Request.Builder {
        val token = store.token()?.takeIf { it.isNotBlank() }
        if (token != null) builder.header("Authorization", "Bearer $token")
        return builder
    }

    /**
     * The token is checked before any network use, so a blank token yields NoToken without sending
     * a request, even though applyAuth would only omit the header. A 401 becomes Unauthorized and
     * any other non-2xx code becomes Http. Only a successful body reaches parse, and an exception
     * thrown by parse becomes Parse. Any other exception, such as a timeout, becomes Network.
     */
    private fun <T> execute(request: Request, parse: (String) -> T): CalendarRemoteResult<T> {
        if (store.token().isNullOrBlank()) {
            return CalendarRemoteResult.Failed(
                CalendarFailure.NoToken, "还没有填写煜办令牌，请到设置里填入 Bearer 令牌。",
            )
        }
        return try {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                when {
                    response.code == 401 -> CalendarRemoteResult.Failed(
                        CalendarFailure.Unauthorized, "令牌无效或已过期，请到设置里重新填写。",
                    )
                    !response.isSuccessful -> CalendarRemoteResult.Failed(
                        CalendarFailure.Http, "${response.code}${apiError(body)}",
                    )
                    else -> runCatching { parse(body) }.fold(
                        onSuccess = { CalendarRemoteResult.Ok(it) },
                        onFailure = {
                            CalendarRemoteResult.Failed(
                                CalendarFailure.Parse, "日历数据无法解析：${it.message}",
                            )
                        },
                    )
                }
            }
        } catch (e: Exception) {
            CalendarRemoteResult.Failed(
                CalendarFailure.Network,
                "连不上煜办（${store.baseUrl()}${e.message ?: e.javaClass.simpleName}",
            )
        }
    }

    /**
     * Prefers the error field of a JSON body. Otherwise, including for non-JSON text, it returns
     * the first 160 characters of the raw body; for example, a 500 reply carrying a 400-character
     * HTML page adds that page's first 160 characters after the code.
     */
    private fun apiError(text: String): String {
        val parsed = runCatching { JSONObject(text).optString("error") }.getOrNull().orEmpty()
        return if (parsed.isNotBlank()) parsed else text.take(160)
    }

    companion object {
        // 纯函数序列化：CalendarEvent 与 JSON 互转
        fun toJson(event: CalendarEvent): JSONObject = JSONObject().apply {
            put("", event.id)
            put("calendarId", event.calendarId)
            put("title", event.title)
            put("start", event.start)
            put("end", event.end)
            put("allDay", event.allDay)
            put("timeZone", event.timeZone)
            put("location", event.location)
            put("description", event.description)
            put("updatedAt", event.updatedAt)
            put("deleted", event.deleted)
        }

        /**
         * Missing string fields read as empty and missing booleans as false; a blank calendarId
         * falls back to a fixed default id.
         */
        fun JSONObject.toEvent(): CalendarEvent = CalendarEvent(
            id = optString(""),
            calendarId = optString("calendarId").ifBlank { "openmuse" },
            title = optString("title"),
            start = optString("start"),
            end = optString("end"),
            allDay = optBoolean("allDay", false),
            timeZone = optString("timeZone"),
            location = optString("location"),
            description = optString("description"),
            updatedAt = optString("updatedAt"),
            deleted = optBoolean("deleted", false),
        )

        /**
         * A null array gives an empty list. Entries that are not objects, or whose parsed id is
         * blank, are dropped, so [event, 3, event with blank id] yields one event.
         */
        fun JSONArray?.toEvents(): List<CalendarEvent> {
            if (this == null) return emptyList()
            val array = this
            return (0 until array.length()).mapNotNull { index ->
                array.optJSONObject(index)?.toEvent()?.takeIf { it.id.isNotBlank() }
            }
        }
    }
}
