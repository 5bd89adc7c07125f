/*
 * Keeps a rolling log of push outcomes in SharedPreferences and turns it, with the stored channel
 * settings, into a plain-text report. record reduces a Result and its PushTrace to one JSON entry
 * and puts it first in the "diagnostics" array. dump reads that array back and pairs each channel
 * with its newest entry by channel id.
 */
package app.garvimex.push

import android.content.SharedPreferences
import java.time.Instant
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

object PushDiagnostics {
    /**
     * Locks on the object, so concurrent calls cannot interleave the read, prepend and write of
     * the stored array and lose an entry.
     */
    @Synchronized
    fun record(
        prefs: SharedPreferences,
        channel: PushChannel,
        topic: PushTopic?,
        result: Result<*>,
        trace: PushTrace,
    ) {
        // Two fixed failure messages, plus one per status code from 300 to 599 built by
        // PushErrors.status with this channel's MarkdownFolder flag.
        val known = listOf(
            "地址格式不对：需以 http:// 或 https:// 开头",
            "等待超时：服务没有响应，检查网络或接收端是否卡住",
        ) + (300..599).map { code -> PushErrors.status(code, channel.kind == PushKind.MarkdownFolder) }
        val raw = result.exceptionOrNull()?.message.orEmpty()
        // A known message matches exactly or as a prefix followed by "；", and any detail after it
        // is dropped. Other messages become generic text unless they fit one of the two
        // passthrough patterns, so arbitrary exception text is never stored.
        val reason = known.firstOrNull { raw == it || raw.startsWith("$it；") }
            ?: when {
                raw == "服务返回了无法识别的内容：地址可能指向了网页而不是接口" -> raw
                raw.matches(Regex("本地有 [0-9]+ 条记录格式异常，无法生成推送内容")) -> raw
                result.isFailure -> "推送失败（详细原因请在本机推送日志查看）"
                else -> trace.success("已推送")
            }
        val item = JSONObject()
            .put("at", Instant.now().toString())
            .put("kind", channel.kind.name)
            .put("channelId", channel.id)
            .put("topic", topic?.name ?: "Test")
            .put("ok", result.isSuccess)
            .put("result", reason)
            .put("stage", trace.stage)
            .put("exception", trace.exception)
            .put("skipped", trace.skipped.size)
            .put("categories", JSONObject(trace.skipped.groupingBy { it.substringBefore(':') }.eachCount()))
            .put("notices", JSONArray(trace.notices.toList()))
        val old = runCatching { JSONArray(prefs.getString("diagnostics", "[]")) }.getOrDefault(JSONArray())
        // Newest entry first; keep at most 30 entries.
        val next = JSONArray().put(item)
        // Copies at most 29 older entries after the new one; with 30 stored, the entry at index 29
        // is dropped.
        for (i in 0 until min(29, old.length())) next.put(old.getJSONObject(i))
        check(prefs.edit().putString("diagnostics", next.toString()).commit())
    }

    fun dump(prefs: SharedPreferences): String = buildString {
        val diagnosticsJson = runCatching { JSONArray(prefs.getString("diagnostics", "[]")) }
            .getOrDefault(JSONArray())
        val channelsJson = runCatching { JSONArray(prefs.getString("channels", "[]")) }
            .getOrDefault(JSONArray())
        appendLine("推送通道（仅配置类型，不含地址或凭据）")
        for (index in 0 until channelsJson.length()) {
            val channel = channelsJson.optJSONObject(index) ?: continue
            // Channels that are not objects, or that name no known PushKind, are left out of the
            // report.
            val kind = PushKind.entries.firstOrNull { it.name == channel.optString("kind") } ?: continue
            val format = PushFormat.entries.firstOrNull { it.name == channel.optString("format") }
            val subscription = runCatching {
                Subscriptions.read(channel.getJSONObject("subscription"))
            }.getOrNull()
            // Entries are stored newest first, so the first one with a matching channelId is the
            // channel's latest outcome.
            val latest = List(diagnosticsJson.length()) { index -> diagnosticsJson.optJSONObject(index) }
                .firstOrNull { it?.optLong("channelId") == channel.optLong("id") }
            val audioOn = channel.optBoolean("enabled") && subscription?.audio != null &&
                subscription.audio != AudioPush.Off
            val audioMode = subscription?.audio
            val audioStats = prefs.getString(
                "audio-diagnostic-${channel.optLong("id")}",
                "尚未统计",
            )
            appendLine(
                "录音通道ID=${channel.optLong("id")} 开启=$audioOn 模式=$audioMode $audioStats ",
            )
            appendLine(
                "类型=${kind.name} 格式=$format 记录=${subscription?.records} 摘要=${subscription?.summaries} 提醒=${subscription?.reminders} 原话=${subscription?.lines} 上次结果=${latest?.optString("result") ?: "暂无诊断"}",
            )
        }
        appendLine("最近 30 次推送日志")
        for (index in 0 until min(30, diagnosticsJson.length())) {
            appendLine(diagnosticsJson.getJSONObject(index).toString())
        }
    }
}
