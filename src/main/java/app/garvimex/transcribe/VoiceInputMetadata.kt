/*
 * Converts voice-input context between JSON and VoiceInputMeta and renders it as Markdown. read
 * parses stored JSON and returns null on failure, json writes it back, and markdown builds on read
 * and label.
 */
package app.garvimex.transcribe

import org.json.JSONObject

object VoiceInputMetadata {
    fun read(raw: String?): VoiceInputMeta? {
        if (raw == null) return null
        // A missing app or package_name key makes getString throw, so the whole result is null.
        return try {
            val value = JSONObject(raw)
            VoiceInputMeta(
                app = value.getString("app"),
                packageName = value.getString("package_name"),
                title = value.optional("title"),
                before = value.optional("before"),
                after = value.optional("after"),
            )
        } catch (_: Throwable) { null }
    }

    private fun JSONObject.optional(key: String): String? {
        // Absent keys, JSON null and blank strings all become null.
        if (isNull(key)) return null
        val value = optString(key)
        return value.ifBlank { null }
    }

    /**
     * If context is false, before and after are left out entirely, not written as null.
     */
    fun json(meta: VoiceInputMeta, context: Boolean = true): JSONObject = JSONObject()
        .put("app", meta.app)
        .put("package_name", meta.packageName)
        .put("title", meta.title ?: JSONObject.NULL)
        .also {
            if (context) it
                .put("before", meta.before ?: JSONObject.NULL)
                .put("after", meta.after ?: JSONObject.NULL)
        }

    fun label(meta: VoiceInputMeta): String =
        listOfNotNull("⌨ 语音输入", meta.app, meta.title).joinToString(" · ")

    fun markdown(raw: String?, context: Boolean = true): String {
        // Null or unparseable input gives an empty string.
        val meta = read(raw) ?: return ""
        val label = label(meta)
        // Each line is prefixed with "> " and blank lines are dropped, so before "a\n\nb" yields
        // three quoted lines: the heading, a and b.
        val quoted = if (context) listOfNotNull(meta.before?.let { "之前：\n$it" }, meta.after?.let { "之后：\n$it" }).joinToString("\n").lines().filter { it.isNotBlank() }.joinToString("\n") { "> $it" } else ""
        return "\n$label\n$quoted"
    }
}
