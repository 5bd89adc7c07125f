/*
 * Keeps a rolling local log of backup failures in private shared preferences. record turns each
 * exception into one line, using safeReason to reduce the message to a fixed phrase, and dump
 * returns the stored lines as one string.
 */
package app.garvimex.backup

import android.content.Context
import java.util.Locale

// 在本机保留最近 50 条失败记录：时间、步骤、异常类名与归类后的原因，不保存原始异常消息。
internal object BackupDiagnostics {
    /**
     * Returns the phrase for the first substring that matches the lowercased message, so the order
     * of the cases decides ties: "permission denied: not found" gives "permission denied". A null
     * or unmatched message gives "reason omitted".
     */
    internal fun safeReason(error: Exception): String {
        val m = (error.message ?: "").lowercase()

        return when {
            "permission denied" in m -> "permission denied"
            "persistable" in m -> "persistable permission unavailable"
            "revoked" in m -> "permission revoked"
            "mode" in m && (
                "unsupported" in m ||
                    "not support" in m ||
                    "\u4e0d\u652f\u6301" in m
                ) -> "unsupported mode"
            "mode" in m && "invalid" in m -> "invalid mode"
            "no space" in m -> "no space left"
            "read-only" in m -> "read-only filesystem"
            "not found" in m || "no such file" in m -> "file not found"
            "checksum mismatch" in m -> "checksum mismatch"
            else -> "reason omitted"
        }
    }

    internal fun record(context: Context, step: String, error: Exception) {
        // Any failure while logging is swallowed, so the caller's own error path is not disturbed.
        runCatching {
            val p = context.getSharedPreferences("backup-diagnostics", Context.MODE_PRIVATE)
            val kept = p.getString("runs", "").orEmpty().lines().filter { it.isNotBlank() }
            val error = "${System.currentTimeMillis()} $step ${error.javaClass.simpleName} ${safeReason(error)}"
            // Appending and then taking the last 50 drops the oldest lines. Blank lines were
            // filtered out earlier, so the empty default adds nothing.
            p.edit().putString("runs", (kept + error).takeLast(50).joinToString("\n")).commit()
        }
    }

    fun dump(context: Context): String =
        context.getSharedPreferences("backup-diagnostics", Context.MODE_PRIVATE)
            .getString("runs", "").orEmpty()
}
