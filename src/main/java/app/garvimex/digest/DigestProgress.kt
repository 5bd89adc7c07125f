/*
 * Tracks digest progress across batches and builds status strings. Once finishedAt is set, it
 * freezes the elapsed times.
 */
package app.garvimex.digest

import app.garvimex.formatElapsed

data class DigestProgress(
    val total: Int = 0,
    val done: Int = 0,
    val batch: Int = 0,
    val batches: Int = 0,
    val batchStartedAt: Long = 0,
    val startedAt: Long = 0,
    val finishedAt: Long? = null,
) {
    val label: String
        get() = if (total > 0) "整理 $done/$total 句" else "准备整理"

    fun detail(now: Long): String =
        if (batch == 0) {
            "正在统计待整理原话…"
        } else {
            // Uses finishedAt when set, otherwise now, and clamps at zero. So a batchStartedAt
            // later than now shows zero time.
            val elapsed = ((finishedAt ?: now) - batchStartedAt).coerceAtLeast(0)
            "第 $batch/$batches 批 · 等待模型 ${formatElapsed(elapsed)}"
        }

    /**
     * Non-null only after finishing with every sentence done. For example, done 8 of total 10
     * yields null.
     */
    val completion: String?
        get() = finishedAt
            ?.takeIf { total > 0 && done == total }
            ?.let { "本轮整理完成 · 用时 ${formatElapsed(it - startedAt)}" }
}
