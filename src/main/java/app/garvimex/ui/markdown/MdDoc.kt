package app.garvimex.ui.markdown

/**
 * A parsed markdown document: a list of blocks plus whether parsing stopped early ([truncated]) and the
 * source length recorded by the parser.
 */
data class MdDoc(
    val nodes: List<MdNode> = emptyList(),
    val truncated: Boolean = false,
    val sourceLength: Int = 0,
) {
    val isEmpty: Boolean get() = nodes.isEmpty()

    /**
     * Best-effort plain text of the document, one non-blank block per line. Table cells are joined with
     * " · " and rules contribute nothing.
     */
    fun plainText(): String = buildString {
        for (node in nodes) {
            val text = when (node) {
                is MdNode.Paragraph -> spansText(node.spans)
                is MdNode.Heading -> spansText(node.spans)
                is MdNode.Bullet -> buildString {
                    // Two spaces per nesting level, so a depth-2 item is indented by four spaces.
                    append("  ".repeat(node.depth))
                    append(when (node.checked) { true -> "☑ "; false -> "☐ "; null -> node.marker + " " })
                    append(spansText(node.spans))
                }
                is MdNode.Quote -> spansText(node.spans)
                is MdNode.Code -> node.code
                is MdNode.Table -> listOf(node.header).plus(node.rows).joinToString("\n") { row ->
                    row.joinToString(" · ") { spansText(it) }
                }
                MdNode.Rule -> ""
                is MdNode.Notice -> node.text
            }
            // Rules and whitespace-only blocks are dropped here, so they add no lines.
            if (text.isNotBlank()) {
                // The newline goes only between emitted blocks, so skipped blocks never leave
                // empty lines.
                if (isNotEmpty()) append('\n')
                append(text)
            }
        }
    }.trim()
}
