package app.garvimex.yuban

private val unicodeEscape = Regex("""\\u([0-9a-fA-F]{4})""")

/**
 * 归一化助手消息正文的转义形式。
 *
 * 规则：
 * - `\r\n` / `\r` / `\n` 字面量 → 真实换行
 * - `\t` 字面量 → 4 个空格
 * - `\uXXXX` 提升为 Unicode（生僻字、emoji 等）
 */
fun normalizeEscapedText(input: String): String {
    // Without a backslash there is nothing to rewrite, so the input is returned as is.
    if (!input.contains("\\")) return input
    return input
        .replace("\\r\\n", "\n")
        .replace("\\n", "\n")
        .replace("\\r", "\n")
        .replace("\\t", "    ")
        .replace(unicodeEscape) { match ->
            match.groupValues[1].toIntOrNull(16)
                ?.let { String(Character.toChars(it)) }
                ?: match.value
        }
}
