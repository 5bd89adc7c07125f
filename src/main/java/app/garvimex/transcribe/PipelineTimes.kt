/*
 * Keeps two rolling text logs in the private "pipeline-times" preferences: run lines capped at 30
 * and segment lines capped at 300. Each append reads the stored list, drops blank lines, adds the
 * new line, trims it and writes it back with apply, and dump joins both logs for display.
 */
package app.garvimex.transcribe

import android.content.Context

/** 流水线耗时留痕：运行记录只留最近 30 条，分段记录只留最近 300 条。 */
object PipelineTimes {
    private const val KEY = "runs"

    /**
     * Synchronized so that two concurrent appends cannot read the same old list and lose a line.
     */
    @Synchronized
    fun record(context: Context, line: String) {
        val preferences = context.getSharedPreferences("pipeline-times", Context.MODE_PRIVATE)
        // With 30 lines stored, adding one gives 31, and takeLast(30) drops the oldest.
        val lines = (preferences.getString(KEY, "")!!.lines().filter { it.isNotBlank() } + line).takeLast(30)
        preferences.edit().putString(KEY, lines.joinToString("\n")).apply()
    }

    /** 追加一条分段记录。 */
    @Synchronized
    fun recordSegment(context: Context, line: String) {
        val preferences = context.getSharedPreferences("pipeline-times", Context.MODE_PRIVATE)
        val key = "segments073"
        val lines = ((preferences.getString(key, "") ?: "").lines().filter { it.isNotBlank() } + line).takeLast(300)
        preferences.edit().putString(key, lines.joinToString("\n")).apply()
    }

    fun dump(context: Context): String {
        val preferences = context.getSharedPreferences("pipeline-times", Context.MODE_PRIVATE)
        // Run lines get the 流水线 prefix, while segment text is appended unchanged after a newline,
        // so an empty segment log leaves a trailing newline.
        return preferences.getString(KEY, "")!!.lines().filter { it.isNotBlank() }.joinToString("\n") { "流水线 $it" } +
            "\n" + (context.getSharedPreferences("pipeline-times", Context.MODE_PRIVATE).getString("segments073", "") ?: "")
    }
}
