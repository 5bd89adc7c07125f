package app.garvimex.ui.markdown

/**
 * Lightweight HTML → Markdown/plain-text conversion.
 *
 * This converter is deliberately conservative:
 *
 * - Blocks `<script>`/`<style>` family with content.
 * - Maps the common semantic tags onto Markdown: `<br>`→`\n`,
 *  `<p>/<div>` etc → blank-line block breaks, `<h1..h6>` → ATX headings,
 *  `<strong|b>` → `**`, `<em|i>` → `*`, `<a href>` → `[text](href)` (links
 *  rejected by [MdLinkPolicy] degrade to text),
 *  `<code|pre>` → backticks/fences, `<blockquote>` → `>`, list items → `-`
 *  or numbers, and simple `<table>` → GitHub-style pipe table.
 */
object HtmlText {

    /** Heuristic: true only if one of the first 40 tag tokens is a known HTML
     * tag; stray junk like `<1234>` must not make the body look like HTML. */
    fun looksLikeHtml(text: String?): Boolean {
        val t = text?.trimStart().orEmpty()
        if (t.length < 4 || !t.contains('<') || !t.contains('>')) return false
        // Only the first 40 tokens are checked, so a long body whose first known tag comes after
        // that is treated as plain text.
        val tags = TOKEN_RE.findAll(t).take(40).map { it.groupValues[1].lowercase() }
        return tags.any { it in KNOWN_HTML_TAGS }
    }

    /** HTML → [MdDoc], falling back to a plain-text paragraph. */
    fun toDoc(html: String?): MdDoc {
        val markdown = toMarkdown(html)
        val doc = MarkdownParser.parse(markdown)
        return if (doc.nodes.isNotEmpty()) doc
        else {
            // Parser found nothing — expose the plain text instead of an empty reader.
            val plain = toPlain(html).trim()
            // A body that yields neither Markdown nodes nor text gives an empty document rather
            // than an empty paragraph.
            if (plain.isEmpty()) MdDoc() else MdDoc(listOf(MdNode.Paragraph(listOf(MdSpan.Text(plain)))))
        }
    }

    /** Convert untrusted HTML into conservative Markdown. */
    fun toMarkdown(html: String?): String {
        val raw = html.orEmpty()
        if (raw.isBlank()) return ""
        var s = raw
        // Comments go first, so tags inside them are never emitted and cannot open an element for
        // stripDangerous to match.
        s = COMMENT_RE.replace(s, " ")
        s = stripDangerous(s)

        // Extract tables first so they can be emitted as contiguous blocks not
        // chopped up by the generic inline pass.
        val tables = mutableListOf<String>()
        // Tables are pulled out after stripping, so cell content never includes removed elements.
        s = TABLE_RE.replace(s) { mr ->
            tables += tableToMarkdown(mr.value)
            // Sentinel token delimited by control chars; emitText swaps it
            // back for the rendered table.
            "\u0001T${tables.size - 1}\u0001"
        }

        // Walk through tags and emit markdown, carrying a tiny stack.
        val out = StringBuilder()
        val linkUrlStack = ArrayDeque<String?>()
        var listStack = ArrayDeque<String>()
        var inPre = false
        var olCounter = 0
        var lastEnd = 0
        for (m in TOKEN_RE.findAll(s)) {
            // Text between tokens is decoded, collapsed and escaped. Markup emitted by the tag
            // cases is appended unescaped.
            if (m.range.first > lastEnd) {
                val text = s.substring(lastEnd, m.range.first)
                if (inPre) emit(out, MarkdownInline.decodeEntities(text)) else emitText(out, tables, text)
            }
            lastEnd = m.range.last + 1
            val tag = m.groupValues[1].lowercase()
            val closing = m.value.startsWith("</")
            val attrs = m.groupValues[2]
            when (tag) {
                "br" -> emit(out, "\n")
                "hr" -> {
                    blockBreak(out); emit(out, "---"); blockBreak(out)
                }
                "h1", "h2", "h3", "h4", "h5", "h6" -> {
                    // The digit gives the heading level, e.g. "h3" gives 3 and the prefix "### ".
                    val n = tag[1] - '0'
                    if (closing) { blockBreak(out) } else {
                        blockBreak(out); emit(out, "#".repeat(n) + " ")
                    }
                }
                "p", "div", "section", "article", "header", "footer", "main", "nav", "aside",
                "figure", "figcaption", "dl", "dt", "dd", "address" ->
                    blockBreak(out)
                "blockquote" -> { blockBreak(out); if (!closing) emit(out, "> ") }
                "pre" -> {
                    if (closing) {
                        // The closing fence must start on its own line to be recognised as a
                        // fence.
                        if (!out.endsWith("\n")) out.append('\n')
                        emit(out, "```")
                        inPre = false; blockBreak(out)
                    } else {
                        blockBreak(out); emit(out, "```\n"); inPre = true
                    }
                }
                "code" -> if (!inPre) emit(out, "`")
                "strong", "b" -> emit(out, "**")
                "em", "i" -> emit(out, "*")
                "u" -> {} // underline has no Markdown; drop tag
                "del", "s", "strike" -> emit(out, "~~")
                "a" -> {
                    if (closing) {
                        // A null href is still pushed and popped, so each closing link pairs with
                        // its own opening. A closing link on an empty stack emits nothing.
                        val href = if (linkUrlStack.isEmpty()) null else linkUrlStack.removeLast()
                        if (href != null) emit(out, "](" + href + ")")
                    } else {
                        val href = MdLinkPolicy.normalize(attr(attrs, "href"))
                        linkUrlStack.addLast(href)
                        if (href != null) emit(out, "[")
                    }
                }
                "img" -> {
                    val alt = attr(attrs, "alt").orEmpty().trim()
                    // Images are never loaded; keep only a plain-text placeholder.
                    blockBreak(out); emit(out, "〔图片未加载〕" + alt.ifBlank { "邮件里的图片" }); blockBreak(out)
                }
                "ul", "ol" -> {
                    if (closing) { if (listStack.isNotEmpty()) listStack.removeLast() }
                    else { listStack.addLast(tag); if (tag == "ol") olCounter = 0 }
                }
                "li" -> if (!closing) {
                    blockBreak(out)
                    // A single counter is reset on each opening ol.
                    if (listStack.lastOrNull() == "ol") {
                        olCounter++
                        emit(out, "$olCounter. ")
                    } else emit(out, "- ")
                }
                "table", "tr", "td", "th", "thead", "tbody", "tfoot" -> { /* handled by TABLE pass */ }
                else -> if (tag in BLOCK_TAGS) blockBreak(out)
            }
        }
        // Text after the last tag is emitted here.
        if (lastEnd < s.length) emitText(out, tables, s.substring(lastEnd))

        // Spaces before a newline are removed, and runs of blank lines collapse to one blank line.
        return out.toString()
            .replace(Regex("[ \\t]+\\n"), "\n")
            .replace(Regex("\\n{3,}"), "\n\n")
            .trim()
    }

    /** Convert untrusted HTML into readable plain text. */
    fun toPlain(html: String?): String {
        val raw = html.orEmpty()
        if (raw.isBlank()) return ""
        var s = raw
        s = COMMENT_RE.replace(s, " ")
        s = stripDangerous(s)
        s = BR_RE.replace(s, "\n")
        s = BLOCK_END_RE.replace(s, "\n")
        // Break and block-end tags have already become newlines. Every other tag becomes a space
        // so that adjacent words do not merge.
        s = TOKEN_RE.replace(s, " ")
        // Entities are decoded only after tags are removed, so an encoded tag stays literal text.
        s = MarkdownInline.decodeEntities(s).replace('\u00A0', ' ')
        return s.replace(Regex("[ \\t]+"), " ")
            .replace(Regex(" *\\n *"), "\n")
            .replace(Regex("\\n{3,}"), "\n\n")
            .trim()
    }

    // ---- internals ----------------------------------------------------

    private val COMMENT_RE = Regex("<!--[\\s\\S]*?-->")
    private val BR_RE = Regex("<br\\s*/?>", RegexOption.IGNORE_CASE)
    private val BLOCK_END_RE = Regex(
        "</(p|div|tr|li|h[1-6]|blockquote|pre)\\s*>",
        RegexOption.IGNORE_CASE
    )
    // Table contents are rendered by dedicated table→Markdown pass before
    // inline emission.
    private val TABLE_RE = Regex("<table[\\s\\S]*?</table\\s*>", RegexOption.IGNORE_CASE)
    private val DANGEROUS_ELEMENTS = listOf(
        "script", "style", "head", "title", "iframe", "object", "embed", "svg",
        "math", "noscript", "template", "form", "button", "select", "textarea",
        "canvas", "audio", "video"
    )
    // Quoted-attribute aware: attribute values never close the tag token.
    private val TOKEN_RE = Regex("</?([a-zA-Z][a-zA-Z0-9:-]*)((?:[^<>\"']|\"[^\"]*\"|'[^']*')*)>")

    private val KNOWN_HTML_TAGS = setOf(
        "html", "body", "div", "p", "br", "span", "table", "tr", "td", "th",
        "thead", "tbody", "ul", "ol", "li", "h1", "h2", "h3", "h4", "h5", "h6",
        "strong", "b", "em", "i", "u", "a", "img", "blockquote", "pre", "code",
        "hr", "font", "center", "small", "big"
    )
    private val BLOCK_TAGS = "p,div,section,article,header,footer,main,nav,aside,figure,figcaption,dl,dt,dd,address".split(',').toSet()

    private fun stripDangerous(s: String): String {
        var out = s
        for (tag in DANGEROUS_ELEMENTS) {
            // An element without a close tag truncates the rest of the input
            // rather than leaking its content.
            out = Regex("<$tag(?=[\\s/>])[^>]*>[\\s\\S]*?</$tag>", RegexOption.IGNORE_CASE).replace(out, " ")
            // After the paired pass, only an opening tag with no close is left. Everything from it
            // to the end of the input is dropped.
            out = Regex("<$tag(?=[\\s/>])[^>]*>[\\s\\S]*", RegexOption.IGNORE_CASE).replace(out, " ")
        }
        return out
    }

    private fun emit(sb: StringBuilder, s: String) { if (s.isNotEmpty()) sb.append(s) }

    private fun blockBreak(sb: StringBuilder) {
        if (sb.isEmpty()) return
        // Never produces more than one blank line, and nothing at the start of the output.
        if (sb.endsWith("\n\n")) return
        if (sb.endsWith("\n")) sb.append('\n') else sb.append("\n\n")
    }

    private fun emitText(sb: StringBuilder, tables: List<String>, raw: String) {
        if (raw.isEmpty()) return
        // Fast path for the usual case with no table sentinel.
        if (!raw.contains('\u0001')) { emit(sb, escapeMd(decodeInline(raw))); return }
        var i = 0
        while (i < raw.length) {
            val start = raw.indexOf('\u0001', i)
            val end = if (start < 0) -1 else raw.indexOf('\u0001', start + 1)
            if (start < 0 || end < 0) {
                emit(sb, escapeMd(decodeInline(raw.substring(i)))); break
            }
            if (start > i) emit(sb, escapeMd(decodeInline(raw.substring(i, start))))
            val token = raw.substring(start + 1, end)
            // An unknown index is written back as escaped literal text instead of being dropped.
            val idx = token.removePrefix("T").toIntOrNull()
            val md = idx?.let { tables.getOrNull(it) }
            // Table Markdown is not escaped again, because its cells were already converted
            // through toMarkdown.
            if (md != null) { blockBreak(sb); emit(sb, md); blockBreak(sb) } else emit(sb, escapeMd(raw.substring(start, end + 1)))
            i = end + 1
        }
    }

    private fun decodeInline(s: String): String =
        MarkdownInline.decodeEntities(s).replace(Regex("\\s+"), " ")

    private fun escapeMd(s: String): String {
        if (s.isEmpty()) return s
        // These characters are backslash-escaped so source text cannot create emphasis, links,
        // headings or table cells.
        val needed = "\\*_~`[]<>|#!"
        return buildString(s.length + 8) {
            for (c in s) { if (c in needed) append('\\'); append(c) }
        }
    }

    private fun tableToMarkdown(table: String): String {
        // Each cell is converted recursively and flattened to one line, because a pipe row cannot
        // span lines.
        val rows = Regex("<tr[^>]*>([\\s\\S]*?)</tr>", RegexOption.IGNORE_CASE).findAll(table).map { tr ->
            Regex("<t([dh])[^>]*>([\\s\\S]*?)</t[dh]>", RegexOption.IGNORE_CASE).findAll(tr.groupValues[1])
                .map { toMarkdown(it.groupValues[2]).replace('\n', ' ').trim() }.toList()
        }.filter { it.isNotEmpty() }.toList()
        // With no cell-bearing rows, the table degrades to its plain text on one line.
        if (rows.isEmpty()) return toPlain(table).replace('\n', ' ')
        // Width is the longest row. With rows of 2 and 3 cells, every row gets three columns.
        val cols = rows.fold(rows.first().size) { acc, r -> maxOf(acc, r.size) }
        return buildString {
            appendLine(tableRow(cols, rows.first()))
            append(tableRow(cols, List(cols) { "---" }))
            rows.drop(1).forEach { r ->
                append('\n'); append(tableRow(cols, r))
            }
        }
    }

    private fun tableRow(cols: Int, row: List<String>): String =
        "|" + (0 until cols).map { row.getOrElse(it) { "" } }.joinToString(" |") + " |"

    private fun attr(attrs: String, name: String): String? {
        val m = Regex("(?:^|\\s)$name\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", RegexOption.IGNORE_CASE).find(attrs)
            ?: return null
        // Groups 2 to 4 hold the double-quoted, single-quoted and bare value. An empty quoted
        // value therefore yields null.
        return m.groupValues.drop(2).firstOrNull { it.isNotEmpty() }
    }
}
