/*
 * Turns one line or paragraph of Markdown-like text into a flat list of MdSpan nodes in a single
 * left-to-right scan. parse collects ordinary characters in a plain buffer and flushes them as one
 * decoded Text span before each structured span it emits (code, link, citation, emphasis, URL), so
 * neighbouring plain text stays merged. Link labels and emphasis contents go back through parse
 * with depth + 1, and tryLink, tryStyle and the scanners return the index where the scan resumes.
 * URLs are checked through MdLinkPolicy.normalize. Entity decoding applies only to plain text, not
 * to code spans, citation labels or autolink text.
 */
package app.garvimex.ui.markdown

/**
 * 行内解析器：`**bold**` `*it*` `` `code` `` `[text](url)` `&ltURL&gt` 裸 URL `\escape`。
 * URL 规范化交给 MdLinkPolicy。
 */
internal object MarkdownInline {

    /**
     * Recursion limit: at depth 3 the whole text comes back as one decoded Text span, so markup
     * nested more than three levels deep shows literally.
     */
    private const val MAX_INLINE_DEPTH = 3
    /**
     * Only a backslash before one of these characters counts as an escape, so "\\a" keeps both
     * characters. The escaped character goes into the plain buffer and can never open a span.
     */
    private const val ESCAPABLE = "\\*_~`[]<>|#!"

    /**
     * Returns an empty list for null or empty input. depth counts how many label or emphasis
     * levels enclose this text.
     */
    fun parse(text: String?, depth: Int = 0): List<MdSpan> {
        val text = text ?: ""
        if (text.isEmpty()) return emptyList()
        if (depth >= MAX_INLINE_DEPTH) return listOf(MdSpan.Text(decodeEntities(text)))

        val out = ArrayList<MdSpan>()
        val plain = StringBuilder()

        // Called before every structured span is added so the plain text before it keeps its
        // position. The call after the loop emits any trailing text.
        fun flush() {
            if (plain.isNotEmpty()) {
                out.add(MdSpan.Text(decodeEntities(plain.toString())))
                plain.clear()
            }
        }

        var i = 0
        while (i < text.length) {
            val c = text[i]

            if (c == '\\' && i + 1 < text.length && text[i + 1] in ESCAPABLE) {
                plain.append(text[i + 1])
                i += 2
                continue
            }

            when (c) {
                '`' -> {
                    // 多反引号定界：闭合处需要至少同样长的一串反引号
                    var run = 1
                    // Counts the opening backticks. For "``a`b``" run is 2: findRun skips the
                    // single backtick at index 3 and returns 5, which gives Code("a`b") and
                    // resumes at 7.
                    while (i + run < text.length && text[i + run] == '`') run++
                    val fence = findRun(text, i + run, '`', run)
                    if (fence > 0) {
                        flush()
                        // Code content is kept raw, with no entity decoding and no nested parsing.
                        out.add(MdSpan.Code(text.substring(i + run, fence)))
                        i = fence + run
                        continue
                    }
                    if (fence >= 0) plain.append(text, i, i + run)
                    // 无闭合：跳过这组反引号
                    i += run
                }

                '!' -> {
                    if (i + 1 < text.length && text[i + 1] == '[') {
                        // tryLink gets the index of '[', not of '!'.
                        val link = tryLink(text, i + 1, depth)
                        if (link != null) {
                            // 图片只留 alt 文本
                            flush()
                            // The alt text is flattened from whatever tryLink returned, either a
                            // Link or a plain Text when the URL was rejected. The URL itself is
                            // dropped.
                            val alt = spansText(listOf(link.first))
                            out.add(MdSpan.Text("〔图片〕$alt"))
                            i = link.second
                            continue
                        }
                    }
                    plain.append(c)
                    i += 1
                }

                '[' -> {
                    // [^citation] → 引用胶囊；找不到闭合的 ] 时其后文本不再输出
                    if (i + 1 < text.length && text[i + 1] == '^') {
                        // The citation label is everything between "[^" and the first ']'. For
                        // example, "[^3]" gives Citation("3").
                        val close = text.indexOf(']', i + 2)
                        if (close > i + 2) {
                            flush()
                            out.add(MdSpan.Citation(text.substring(i + 2, close)))
                            i = close + 1
                        } else {
                            i = text.length
                        }
                        continue
                    }
                    // tryLink returns null when the text does not have the "[label](" shape, and
                    // then '[' stays a literal character.
                    val link = tryLink(text, i, depth)
                    if (link != null) {
                        flush()
                        out.add(link.first)
                        i = link.second
                    } else {
                        plain.append(c)
                        i += 1
                    }
                }

                '<' -> {
                    val close = text.indexOf('>', i + 1)
                    // The closing '>' must be within 300 characters of '<'. Otherwise '<' is
                    // literal and the scan continues right after it.
                    if (close in (i + 1)..(i + 300)) {
                        val inner = text.substring(i + 1, close).trim()
                        val url = MdLinkPolicy.normalize(inner)
                        // The mailto fallback is tried only when normalize rejected the inner
                        // string as it stands, and only if that string contains '@' and no space.
                        val styled: String? = if (url == null && '@' in inner && ' ' !in inner) {
                            MdLinkPolicy.normalize("mailto:$inner") // <me@example.com> 自动链接
                        } else null
                        when {
                            // <http(s)://url> → 自动链接
                            url != null -> {
                                flush()
                                // The autolink text is the trimmed inner string, not the
                                // normalized URL.
                                out.add(MdSpan.Link(listOf(MdSpan.Text(inner)), url))
                            }
                            styled != null -> {
                                flush()
                                out.add(MdSpan.Link(listOf(MdSpan.Text(inner)), styled))
                            }
                            // HTML 标签本身不显示，内容保留
                            !text[i + 1].isWhitespace() && isHtmlTag(inner) -> Unit
                            else -> plain.append(text, i, close + 1)
                        }
                        // For a recognised tag such as "<b>" or "</b>", nothing is appended, yet i
                        // still moves past '>'. Only the tag disappears and the text between tags
                        // stays. "< b>" fails the whitespace test and is kept verbatim.
                        i = close + 1
                    } else {
                        plain.append(c)
                        i += 1
                    }
                }

                '*', '_', '~' -> {
                    // strong means a doubled marker: "**", "__" or "~~".
                    val strong = i + 1 < text.length && text[i + 1] == c
                    if (c == '~' && !strong) {
                        // 单 ~ 不参与（~约50~ 之类），放行
                        plain.append(c); i += 1; continue
                    }
                    // For example, "a * b" returns NotOpener because a space follows the marker,
                    // so '*' stays literal. "*a" with no closer returns Unclosed, and the '*' is
                    // dropped.
                    when (val r = tryStyle(text, i, c, strong, depth)) {
                        is StyleAttempt.Ok -> {
                            flush()
                            out.add(r.span)
                            i = r.next
                        }
                        is StyleAttempt.NotOpener -> {
                            // 标记本身是普通字符（如 5*3*6）：放行这个/这对标记，内容仍可被后续规则解析
                            val mark = if (strong) 2 else 1
                            plain.append(text, i, i + mark)
                            i += mark
                        }
                        is StyleAttempt.Unclosed -> {
                            // 无闭合：跳过这个/这对标记
                            val mark = if (strong) 2 else 1
                            i += mark
                        }
                    }
                }

                'h' -> {
                    if (looksLikeUrlStart(text, i)) {
                        val end = scanUrl(text, i)
                        val raw = trimUrlTail(text.substring(i, end))
                        val url = MdLinkPolicy.normalize(raw)
                        if (url != null && url.length > 8) {
                            flush()
                            // The link shows the normalized URL while i advances by the raw
                            // length, so the shown text can differ from the source characters.
                            out.add(MdSpan.Link(listOf(MdSpan.Text(url)), url))
                            i += raw.length
                        } else {
                            plain.append(c); i += 1
                        }
                    } else {
                        plain.append(c); i += 1
                    }
                }

                '@' -> {
                    // 裸邮箱不做处理，不构建 mailto:
                    if (i > 0 && isEmailChar(text[i - 1])) {
                        plain.append(c); i += 1
                    } else {
                        plain.append(c); i += 1
                    }
                }

                else -> {
                    plain.append(c)
                    i += 1
                }
            }
        }
        flush()
        return out
    }

    /** @return (span, 下一个下标) 或 null（不是完整的 [text](url) 形态则由调用方放行）。 */
    private fun tryLink(text: String, start: Int, depth: Int): Pair<MdSpan, Int>? {
        // The label ends at the first ']', so a label cannot itself contain ']'.
        if (text[start] != '[') return null
        val closeBracket = text.indexOf(']', start + 1)
        if (closeBracket <= start) return null
        val label = text.substring(start + 1, closeBracket)
        // 标签含换行且过长：放行，不连坐大段文字
        if ('\n' in label && label.length > 400) return null
        // Only a ']' directly followed by '(' counts, so "[a] (b)" returns null.
        if (closeBracket + 1 >= text.length || text[closeBracket + 1] != '(') return null
        // 配平括号以支持 url 里含 (...) 的维基页
        val end = findParenEnd(text, closeBracket + 1)
        if (end < 0) {
            // `[label](` 无闭合：释放标签文本，丢弃其后内容
            return MdSpan.Text(decodeEntities(label)) to text.length
        }
        val rawUrl = text.substring(closeBracket + 2, end).trim()
        val urlPart = rawUrl.substringBefore(' ').removeSurrounding("\"")
        val url = MdLinkPolicy.normalize(urlPart)
        // The label is parsed one level deeper, so it can hold emphasis or code until the depth
        // limit is reached.
        val children = parse(label, depth + 1)
        // A rejected URL still consumes the whole "[label](url)" and leaves only the decoded label
        // text.
        val span = if (url != null) MdSpan.Link(children, url) else MdSpan.Text(decodeEntities(label))
        return span to end + 1
    }

    /**
     * Returns the index of the ')' that balances the '(' at open, or -1 if it is never balanced.
     * For example, "(a(b)c)" gives its last index.
     */
    private fun findParenEnd(text: String, open: Int): Int {
        var depth = 0
        var j = open
        while (j < text.length) {
            when (text[j]) {
                '(' -> depth++
                ')' -> { depth--; if (depth == 0) return j }
            }
            j++
        }
        return -1
    }

    // ── **bold** / *italic* / _it_ / ~~strike~~ ─────────────────────────────

    private sealed interface StyleAttempt {
        data class Ok(val span: MdSpan, val next: Int) : StyleAttempt
        data object NotOpener : StyleAttempt  // 标记是普通字符，放行
        data object Unclosed : StyleAttempt   // 标记无闭合，跳过
    }

    /**
     * Returns Ok with the index just past the closing marker, NotOpener when the marker cannot
     * start emphasis, or Unclosed when no valid closer exists before the end.
     */
    private fun tryStyle(text: String, start: Int, ch: Char, strong: Boolean, depth: Int): StyleAttempt {
        val openLen = if (strong) 2 else 1
        val contentStart = start + openLen
        // A marker at the very end of the text is Unclosed, so parse drops it.
        if (contentStart >= text.length) return StyleAttempt.Unclosed
        val firstAfter = text[contentStart]
        if (firstAfter.isWhitespace()) return StyleAttempt.NotOpener
        // c4_partition_manager.lua 类：单下划线前为字母/数字 → 文件名常见 `_`，不当斜体起点
        if (ch == '_' && !strong) {
            // The start of the text counts as a space, so a '_' at index 0 can open italics. In
            // "c4_partition_manager", the '4' before '_' keeps it literal.
            val before = if (start == 0) ' ' else text[start - 1]
            if (before.isLetterOrDigit()) return StyleAttempt.NotOpener
        }

        var j = contentStart
        while (j < text.length) {
            if (text[j] == ch) {
                // For a doubled marker only the first character of a matching pair closes it. For
                // a single marker any same character can close it.
                val closing = if (strong) j + 1 < text.length && text[j + 1] == ch else true
                if (closing) {
                    // 单标记不与相邻的双标记配对
                    if (!strong && j + 1 < text.length && text[j + 1] == ch) {
                        j++
                        continue
                    }
                    if (!strong && j > 0 && text[j - 1] == ch) {
                        j++
                        continue
                    }
                    // A closer must follow at least one content character that is not whitespace.
                    // "**a**" closes at j = 3 with next = 5, while "*a *" keeps scanning.
                    if (j > contentStart && !text[j - 1].isWhitespace()) {
                        val inner = text.substring(contentStart, j)
                        val children = parse(inner, depth + 1)
                        val span: MdSpan = when {
                            // Doubled '~' becomes Strike, doubled '*' or '_' becomes Bold, and a
                            // single '*' or '_' becomes Italic.
                            strong && ch == '~' -> MdSpan.Strike(children)
                            strong -> MdSpan.Bold(children)
                            else -> MdSpan.Italic(children)
                        }
                        return StyleAttempt.Ok(span, j + openLen)
                    }
                }
            }
            j++
        }
        return StyleAttempt.Unclosed
    }

    /**
     * Returns the start of the first run of ch at or after from that is at least run long, or -1.
     * Shorter runs are skipped whole.
     */
    private fun findRun(text: String, from: Int, ch: Char, run: Int): Int {
        var i = from
        while (i < text.length) {
            if (text[i] == ch) {
                var n = 1
                while (i + n < text.length && text[i + n] == ch) n++
                if (n >= run) return i
                i += n
            } else i++
        }
        return -1
    }

    // ── 裸 URL ──────────────────────────────────────────────────────────────

    private fun looksLikeUrlStart(text: String, i: Int): Boolean =
        text.startsWith("http://", i) || text.startsWith("https://", i)

    /**
     * Returns the index of the first URL_STOP character, or the text length.
     */
    private fun scanUrl(text: String, start: Int): Int {
        var i = start
        while (i < text.length && text[i] !in URL_STOP) i++
        return i
    }

    /** URL 尾部常见且多半属于句子的标点剥掉（保留内部的，如 wiki/C++）。 */
    private fun trimUrlTail(url: String): String {
        // Strips repeatedly, so a trailing ".)" loses both characters.
        var end = url.length
        while (end > 0 && url[end - 1] in TRAILING_PUNCT) end--
        return url.substring(0, end)
    }

    /**
     * Accepts letters, digits and the characters . _ % + -.
     */
    private fun isEmailChar(c: Char): Boolean =
        c.isLetterOrDigit() || c == '.' || c == '_' || c == '%' || c == '+' || c == '-'

    /**
     * Full-width punctuation is listed so that a URL written directly against Chinese text ends
     * before that text.
     */
    private const val URL_STOP = " \t\n<>\"'`，。；：！？、（）【】《》「」』」"
    private const val TRAILING_PUNCT = ".,;:!?、。，；：！？)]}》」』\"'…"

    // ── HTML 残留识别 ────────────────────────────────────────────────────────

    fun isHtmlTag(inner: String): Boolean {
        // Accepts an optional leading '/', a letter, then letters, digits, ':' or '-', followed by
        // the end, a space, tab, newline or '/'. "br/", "a href=x" and "/div" pass, while "3d",
        // "a.b" and anything over 120 characters fail.
        if (inner.isEmpty() || inner.length > 120) return false
        var k = if (inner.startsWith("/")) 1 else 0
        if (k >= inner.length || !inner[k].isLetter()) return false
        while (k < inner.length && (inner[k].isLetterOrDigit() || inner[k] == ':' || inner[k] == '-')) k++
        return k >= inner.length || inner[k] == ' ' || inner[k] == '\t' || inner[k] == '/' || inner[k] == '\n'
    }

    // ── 实体解码 ────────────────────────────────────────────────────────────

    fun decodeEntities(text: String): String {
        // Fast path: text with no '&' is returned unchanged.
        if ('&' !in text) return text
        val sb = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (c != '&') { sb.append(c); i++; continue }
            val semi = text.indexOf(';', i + 1)
            // The ';' must come within 10 characters after '&'. Otherwise the '&' is copied
            // literally.
            if (semi in (i + 1)..(i + 10)) {
                val body = text.substring(i + 1, semi)
                // Decoding is a single pass, so "&amp;lt;" becomes "&lt;" and not "<", because
                // decoded output is never rescanned.
                val repl: String? = when {
                    body == "amp" -> "&"
                    body == "lt" -> "<"
                    body == "gt" -> ">"
                    body == "quot" -> "\""
                    body == "apos" || body == "#39" -> "'"
                    body == "nbsp" -> " "
                    body == "mdash" -> "—"
                    body == "ndash" -> "–"
                    body == "hellip" -> "…"
                    body == "middot" -> "·"
                    body.startsWith("#x") || body.startsWith("#X") ->
                        body.drop(2).toIntOrNull(16)?.let { runCatching { String(Character.toChars(it)) }.getOrNull() }
                    body.startsWith("#") ->
                        body.drop(1).toIntOrNull()?.let { runCatching { String(Character.toChars(it)) }.getOrNull() }
                    else -> null
                }
                if (repl != null) { sb.append(repl); i = semi + 1; continue }
            }
            sb.append(c)
            i++
        }
        return sb.toString()
    }
}
