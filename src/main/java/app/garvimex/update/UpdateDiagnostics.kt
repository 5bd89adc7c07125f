/*
 * Keeps a rolling update log in private preferences. record appends a timestamped line, keeps the
 * newest 50, commits synchronously and swallows failures. dump prefixes each stored line.
 */
package app.garvimex.update

import android.content.Context

object UpdateDiagnostics {
    @Synchronized fun record(context: Context, line: String) { runCatching { context.getSharedPreferences("update-times", Context.MODE_PRIVATE).let { p -> val lines = p.getString("runs", "").orEmpty().lines().filter { it.isNotBlank() } + "${System.currentTimeMillis()} $line"; p.edit().putString("runs", lines.takeLast(50).joinToString("\n")).commit() } } }
    fun dump(context: Context): String = context.getSharedPreferences("update-times", Context.MODE_PRIVATE).getString("runs", "").orEmpty().lineSequence().filter { it.isNotBlank() }.joinToString(separator = "\n") { "煜办更新 $it" }
}
