/*
 * Maps task kind and status codes to Chinese display labels. Also provides JSON helpers that
 * accept null and skip missing or blank entries.
 */
package app.garvimex.yuban

import org.json.JSONArray
import org.json.JSONObject

/**
 * An unknown kind is shown as it stands, and a blank one falls back to the generic task label.
 */
fun taskKindLabel(kind: String): String = when (kind) {
    "agent" -> "助理任务"
    "monitor" -> "定时监控"
    "document" -> "文档"
    "plan" -> "计划"
    else -> kind.ifBlank { "任务" }
}

fun taskStatusLabel(status: String): String = when (status) {
    "pending" -> "待处理"
    "paused" -> "已暂停"
    "running" -> "进行中"
    "waiting_input" -> "待补充"
    "waiting_approval" -> "待确认"
    "scheduled" -> "已排程"
    "queued" -> "排队中"
    "succeeded" -> "已完成"
    "failed" -> "失败"
    "cancelled" -> "已取消"
    "stopped" -> "已停止"
    else -> status.ifBlank { "未知" }
}

/**
 * A null array gives an empty list, and elements that are not objects are dropped.
 */
internal fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { optJSONObject(it) }
}

internal fun JSONArray?.strings(): List<String> {
    if (this == null) return emptyList()
    // Blank strings are dropped, so the result can be shorter than the array.
    return (0 until length()).mapNotNull { optString(it).takeIf(String::isNotBlank) }
}

/**
 * Returns null for a missing key, a JSON null, or a blank value.
 */
internal fun JSONObject.stringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null
