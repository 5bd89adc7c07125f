/*
 * Splits raw text into block nodes in one top-to-bottom pass over its lines. Each line is tried
 * against the block rules in a fixed order: code fence, horizontal rule, heading, loose heading,
 * quote, table, list item, list continuation, and finally plain paragraph text. Plain lines
 * collect in a shared StringBuilder, and each block rule flushes it before adding its own node, so
 * paragraphs stay in order. Headings, paragraphs, quotes, table cells and list items are parsed
 * with MarkdownInline.parse. Input beyond MAX_CHARS or nodes beyond MAX_NODES are cut off, and a
 * cut adds a trailing Notice node and sets truncated on the MdDoc.
 */
package app.garvimex.ui.markdown

/**
 * 把文链原文切成块。**纯函数**，不碰 android。
 *
 * # 这个 parser 只认常用的一部分写法
 *
 * 认不出的写法一律当普通段落，渲染出来的最坏结果是"多了一个 `#` 或一条 `---`"，不会
 * 是整段消失，也不会是崩。
 *
 * 不支持：
 *  - 嵌套引用块（`>>`）、懒续行（引用块里不带 `>` 的续行）
 *  - Setext 标题（下划线风格）
 */
object MarkdownParser {

    /** 节点数上限，超出后只渲染前缀。 */
    const val MAX_NODES = 1500

    /** 原文字符数上限，超出后只解析前缀。 */
    const val MAX_CHARS = 120_000

    /** 列表嵌套层级上限。 */
    const val MAX_DEPTH = 6

    fun parse(raw: String?): MdDoc {
        // Null is treated as empty. Both returns report sourceLength as the length before any
        // truncation.
        val src = raw ?: ""
        if (src.isBlank()) return MdDoc(sourceLength = src.length)

        val truncated = src.length > MAX_CHARS
        // CRLF is replaced before lone CR, so a Windows line ending becomes one newline instead of
        // two, which would insert a spurious blank line and split paragraphs.
        val lines = (if (truncated) src.substring(0, MAX_CHARS) else src)
            .replace("\r\n", "\n").replace('\r', '\n')
            .split('\n')

        val out = ArrayList<MdNode>()
        val paragraph = StringBuilder()
        /** 把跨行积攒的段落刷成一个 [MdNode.Paragraph]。 */
        fun flush() {
            if (paragraph.isBlank()) return
            out.add(MdNode.Paragraph(MarkdownInline.parse(paragraph.toString().trim())))
            paragraph.setLength(0)
        }

        var i = 0
        // Stops once MAX_NODES nodes exist and leaves i at the first unread line, which the
        // clipped check after the loop relies on.
        while (i < lines.size && out.size < MAX_NODES) {
            // Only trailing whitespace is dropped, because list depth and continuation lines
            // depend on leading indentation.
            val line = lines[i].trimEnd()

            // 空行：只管切段
            if (line.isBlank()) { flush(); i++; continue }

            // ── 代码围栏。内部一切不解析 ─────────────────────────
            fence.matchEntire(line)?.let { m ->
                flush()
                // Group 1 is the whole fence run, such as four backticks. Only its first character
                // is used later, so three or more backticks close a fence opened with four.
                val ch = m.groupValues[1]
                // The regex matches only when the info string is one run of non-space characters,
                // so a line like ```js extra is not a fence and falls through to the later rules.
                val info = m.groupValues[2].trim().take(24)

                // 找闭合围栏：与开围栏同字符、至少三个字符、独占一行才算闭合
                val body = ArrayList<String>()
                var closed = false
                // Skips the opening fence line. Body lines are taken raw from lines, so
                // indentation inside code survives.
                i++
                while (i < lines.size) {
                    val l = lines[i]
                    // With no closing line, this loop consumes every remaining line, so an
                    // unclosed fence takes the rest of the document.
                    if (isClosingFence(l, ch)) { closed = true; i++; break }
                    body.add(l)
                    i++
                }
                // 没等到闭合：照样输出，只是标成未闭合
                out.add(MdNode.Code(info, body.joinToString("\n").trimEnd(), closed))
                // No i++ here, because the inner loop has already moved past the closing fence or
                // reached the end.
                continue
            }

            // ── 水平线 ────────────────────────────────────────
            // 必须在列表判据**之前**：否则 `- - -` 会被当成列表项
            if (isRule(line)) { flush(); out.add(MdNode.Rule); i++; continue }

            // ── 标题 ─────────────────────────────────────────
            heading.matchEntire(line.trimStart())?.let { m ->
                flush()
                // Level is the count of leading # characters, so `### Title` gives level 3 with
                // spans for Title.
                out.add(MdNode.Heading(
                    level = m.groupValues[1].length,
                    spans = MarkdownInline.parse(m.groupValues[2].trim()),
                ))
                i++; continue
            }

            // 松散写法：`##写作` 这种井号后没空格的标题
            looseHeading.matchEntire(line.trimStart())?.let { m ->
                flush()
                // `##Title` gives level 2. A lone # followed directly by text does not match the
                // regex and is not treated as a heading.
                out.add(MdNode.Heading(
                    level = m.groupValues[1].length,
                    spans = MarkdownInline.parse(m.groupValues[2].trim()),
                ))
                i++; continue
            }

            // ── 引用块 ────────────────────────────────────────
            // 攒**一轮**连续的 `>` 行再一并解析（行内语法可能跨这几行）
            if (line.trimStart().startsWith(">")) {
                flush()
                val body = ArrayList<String>()
                // A blank line or any line without a leading > ends the quote, so unprefixed
                // continuation lines become a paragraph.
                while (i < lines.size && lines[i].trimStart().startsWith(">")) {
                    // 剥掉**一个**前导 `>`；更深的层级当文字留着
                    body.add(lines[i].trimStart().removePrefix(">").removePrefix(" ").trimEnd())
                    i++
                }
                // Lines are joined with newlines before inline parsing, so a link or emphasis
                // spanning quoted lines parses as one run. A line `>> deep` is stored as `> deep`.
                out.add(MdNode.Quote(MarkdownInline.parse(body.joinToString("\n").trim())))
                continue
            }

            // ── 表格 ──────────────────────────────────────────
            // 判据是**两行、且第二行是分隔行**。单独一行带 `|` 的不算——那可能就是正文里的
            // 竖线，先按段落走
            if ('|' in line && i + 1 < lines.size) {
                // A line counts as a table header only if the next line is a delimiter row.
                // Otherwise the line continues down to the list and paragraph rules.
                val align = delimiterAlign(lines[i + 1])
                if (align != null) {
                    flush()
                    val header = splitRow(line).map { MarkdownInline.parse(it) }
                    val rows = ArrayList<List<List<MdSpan>>>()
                    // Skips both the header and the delimiter row.
                    i += 2
                    while (i < lines.size) {
                        val l = lines[i]
                        // 遇到空行或不含竖线的行，表格就结束
                        if (l.isBlank() || '|' !in l) break
                        rows.add(splitRow(l).map { c -> MarkdownInline.parse(c) })
                        i++
                    }
                    // 列数取表头、各行与分隔行里最多的那个，缺的格补空
                    val cols = maxOf(header.size, rows.maxOfOrNull { it.size } ?: 0, align.size)
                    // For example, a 2-cell header, a 3-cell body row and a 2-cell delimiter give
                    // 3 columns. The third column aligns Start, short body rows are padded with
                    // empty span lists, and the header is kept as parsed.
                    out.add(MdNode.Table(
                        align = List(cols) { align.getOrElse(it) { MdAlign.Start } },
                        header = header,
                        rows = rows.map { r -> List(cols) { r.getOrElse(it) { emptyList() } } },
                    ))
                    continue
                }
            }

            // ── 列表 ──────────────────────────────────────────
            listItem.matchEntire(line)?.let { m ->
                flush()
                // TAB 按两个空格算，每两格缩进算一级
                val indentWidth = m.groupValues[1].replace("\t", "  ").length
                // Tabs count as two spaces and every two columns add one level, capped at
                // MAX_DEPTH. A tab plus two spaces gives width 4 and depth 2.
                val depth = (indentWidth / 2).coerceAtMost(MAX_DEPTH)
                val marker = m.groupValues[2].let {
                    // Numbered markers keep their digits and end in a dot, so `12)` becomes `12.`.
                    // The -, * and + bullets all become •.
                    if (it.first().isDigit()) it.dropLast(1).take(3) + "." else "•"
                }
                // GFM 任务行：`[ ]` / `[x]`，有序无序都认
                val rest = m.groupValues[3]
                // done is null for an ordinary item, true for [x] or [X], and false for [ ].
                val task = taskItem.matchEntire(rest.trim())
                val done = task?.let { it.groupValues[1].equals("x", true) }
                // For a task item, only the text after the checkbox becomes spans.
                out.add(MdNode.Bullet(
                    depth = depth,
                    marker = marker,
                    checked = done,
                    spans = MarkdownInline.parse((task?.groupValues?.get(2) ?: rest).trim()),
                ))
                i++; continue
            }

            // ── 多行列表项：缩进的续行并进上一项 ──────────────
            if (line.startsWith("  ") && out.lastOrNull() is MdNode.Bullet) {
                // Reached only for an indented line that is not itself a list item, directly after
                // a Bullet node. Blank lines do not change the last node, so an indented line
                // after a blank still joins the previous item, separated by a space span.
                val last = out.removeAt(out.lastIndex) as MdNode.Bullet
                out.add(last.copy(
                    spans = last.spans + MdSpan.Text(" ") +
                        MarkdownInline.parse(line.trim()),
                ))
                i++; continue
            }

            // ── 普通行并进段落，行与行之间用换行相连 ──────────
            if (paragraph.isNotEmpty()) paragraph.append('\n')
            // Indentation is dropped and lines are joined with \n, so one paragraph node keeps the
            // original line breaks.
            paragraph.append(line.trimStart())
            i++
        }
        // Emits any paragraph still open when the input ends.
        flush()

        // The output counts as clipped when the source exceeded MAX_CHARS, the node cap was
        // reached, or lines were left unread.
        val clipped = truncated || out.size >= MAX_NODES || i < lines.size
        if (clipped) out.add(MdNode.Notice("内容较长，只显示前面的部分。需要全文请到示例站网页端查看。"))
        return MdDoc(out, truncated = clipped, sourceLength = src.length)
    }

    // ── 块级判据 ─────────────────────────────────────────────

    private val heading = Regex("""(#{1,6])[ \t]+(.+)""".replace("6]", "6}"))

    // 井号后**没有空格**的松散写法。只认 2 个井号起步，单个 `#` 开头的不算
    private val looseHeading = Regex("""(#{2,6})([^#\s].*)""")

    /**
     * The groups are the indentation, the marker (-, *, + or 1–3 digits followed by . or )) and
     * the item text. A space or tab must follow the marker.
     */
    private val listItem = Regex("""([ \t]*)([-*+]|\d{1,3}[.)])[ \t]+(.*)""")

    /**
     * The groups are the box state (space, x or X) and the text after the box. Whitespace after ]
     * is required.
     */
    private val taskItem = Regex("""\[([ xX])][ \t]+(.*)""")

    /**
     * Allows up to three leading spaces or tabs before three or more backticks or tildes.
     */
    private val fence = Regex("""[ \t]{0,3}(`{3,}|~{3,})[ \t]*(\S*)""")

    /**
     * 闭合围栏判据：去掉首尾空白后**全是开围栏的字符、至少三个**。
     */
    private fun isClosingFence(line: String, open: String): Boolean {
        // The trimmed line must consist only of the opening character and be at least 3 long, so
        // `~~~~` closes a `~~~` fence but ```x does not.
        val t = line.trim()
        if (t.length < 3) return false
        val ch = open.first()
        return t.all { it == ch } && t.length >= 3
    }

    /**
     * A rule is three or more of the same -, * or _ with any spaces or tabs between them, such as
     * `- - -`. Mixed characters like `-*-` do not count.
     */
    private fun isRule(line: String): Boolean {
        val t = line.trim()
        if (t.length < 3) return false
        val ch = t.first()
        if (ch != '-' && ch != '*' && ch != '_') return false
        return t.all { it == ch || it == ' ' || it == '\t' } && t.count { it == ch } >= 3
    }

    /**
     * 第二行若是 `|---|:---:|---:|` 这种分隔行，返回每列的对齐方式；否则 null。
     */
    private fun delimiterAlign(line: String): List<MdAlign>? {
        val t = line.trim()
        if (t.isEmpty() || '|' !in t || '-' !in t) return null
        // Any letter or digit rules the line out, so an ordinary second table row is never read as
        // a delimiter row.
        if (t.any { it.isLetterOrDigit() }) return null
        val cells = splitRow(t)
        if (cells.isEmpty()) return null
        // map is inline, so return null inside it exits delimiterAlign, and one bad cell rejects
        // the whole row.
        return cells.map { c ->
            val s = c.trim()
            // Each cell must be 1 to 12 characters long, contain only - and :, and have at least
            // one -.
            if (s.isEmpty() || s.length > 12) return null
            if (s.any { it != '-' && it != ':' }) return null
            if (s.count { it == '-' } < 1) return null
            when {
                // `:---:` gives Center and `---:` gives End. Both `---` and `:---` give Start.
                s.startsWith(":") && s.endsWith(":") -> MdAlign.Center
                s.endsWith(":") -> MdAlign.End
                else -> MdAlign.Start
            }
        }
    }

    /**
     * 切一行表格。**尊重 `\|` 转义**：它不切格，而是还原成一个 `|` 留在格里。
     */
    fun splitRow(line: String): List<String> {
        // `| a \| b | c |` loses its outer pipes and splits into the trimmed cells `a | b` and
        // `c`.
        var s = line.trim()
        if (s.startsWith("|")) s = s.substring(1)
        // A trailing escaped \| is kept, so it ends up as a literal | in the last cell rather than
        // being stripped as a border.
        if (s.endsWith("|") && !s.endsWith("\\|")) s = s.dropLast(1)

        val out = ArrayList<String>()
        val cell = StringBuilder()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                // An escaped pipe adds one | to the current cell and skips both characters.
                c == '\\' && i + 1 < s.length && s[i + 1] == '|' -> { cell.append('|'); i += 2 }
                c == '|' -> { out.add(cell.toString().trim()); cell.setLength(0); i++ }
                else -> { cell.append(c); i++ }
            }
        }
        // The last cell is always added, so a line with no pipe yields one cell and an empty line
        // yields one empty cell.
        out.add(cell.toString().trim())
        return out
    }
}
