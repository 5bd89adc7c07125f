/*
 * Turns raw server codes for agent permissions, model tiers, agent status, audit events, audit
 * actors and approval states into Chinese display text. It also gives null-tolerant helpers for
 * reading org.json arrays and fields and for parsing ISO timestamps. Every *Label function passes
 * an unknown non-blank code through unchanged and uses its fixed default only when the code is
 * blank.
 */
package app.garvimex.yuban

import java.time.Instant
import java.time.OffsetDateTime

import org.json.JSONArray
import org.json.JSONObject

fun agentPermissionLabel(permissions: String): String = when (permissions) {
    "readonly" -> "只读"
    "auto" -> "只读自动放行"
    "ask" -> "询问后执行"
    else -> permissions.ifBlank { "未设置" }
}

/**
 * Unlike the label functions, an unknown or blank code gets one fixed message rather than the raw
 * code.
 */
fun agentPermissionHint(permissions: String): String = when (permissions) {
    "readonly" -> "不接受任何写操作，删除、发邮件的提案会被服务端拒绝。"
    "auto" -> "只读工具自动放行；写类动作仍要你审批。"
    "ask" -> "写类动作先出审批卡，你点了批准才执行。"
    else -> "服务端没给权限档。"
}

fun agentTierLabel(tier: String): String = when (tier) {
    "strong" -> "强档"
    "cheap" -> "省档"
    "default" -> "默认档"
    else -> tier.ifBlank { "默认档" }
}

fun agentStatusLabel(status: String): String = when (status) {
    "active" -> "在岗"
    "paused" -> "已暂停"
    "archived" -> "已归档"
    else -> status.ifBlank { "未知" }
}

fun auditTypeLabel(type: String): String = when (type) {
    "wake" -> "唤醒"
    "tool" -> "工具"
    "result" -> "产物"
    "approval" -> "审批"
    "access" -> "越权拦截"
    "error" -> "异常"
    else -> type.ifBlank { "事件" }
}

fun auditActorLabel(actor: String): String = when (actor) {
    "user" -> "你"
    "agent" -> "Agent"
    "system" -> "系统"
    "wechat" -> "微信"
    else -> actor.ifBlank { "未知" }
}

/**
 * The status is lowercased before matching, but an unmatched status is shown in its original
 * casing. A failed status shows the same pending text as "pending" when taskStatus is
 * "waiting_input".
 */
fun approvalStatusLabel(status: String, taskStatus: String? = null): String {
    val normalized = status.lowercase()
    return when (normalized) {
        "awaiting_approval", "pending", "awaiting_review" -> "待你确认"
        "executing" -> "正在执行"
        "succeeded" -> "已执行"
        "failed" -> if (taskStatus == "waiting_input") "待你确认" else "执行失败"
        "rejected", "denied" -> "已拒绝，任务待你确认"
        "canceled", "cancelled" -> "已撤销"
        "expired" -> "已过期"
        else -> status.ifBlank { "待你确认" }
    }
}

internal fun JSONArray?.objectsOrEmpty(): List<JSONObject> {
    if (this == null) return emptyList()
    // Non-object elements and JSON nulls are dropped, so [{}, 3, {}] yields two objects.
    return (0 until length()).mapNotNull { optJSONObject(it) }
}

internal fun JSONObject?.textOrNull(key: String): String? {
    // A missing key, an explicit JSON null or a blank value all yield null.
    if (this == null || !has(key) || isNull(key)) return null
    return optString(key).takeIf { it.isNotBlank() }
}

fun isoMillisOrNull(value: String?): Long? {
    if (value.isNullOrBlank()) return null
    // Falls back to OffsetDateTime parsing when Instant.parse rejects the text; if both throw, the
    // result is null.
    return runCatching { Instant.parse(value).toEpochMilli() }
        .recoverCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }
        .getOrNull()
}
