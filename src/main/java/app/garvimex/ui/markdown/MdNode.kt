package app.garvimex.ui.markdown

/** Block-level AST node for the markdown document model. */
sealed interface MdNode {
    /** Heading of the given [level]. */
    data class Heading(val level: Int, val spans: List<MdSpan>) : MdNode
    /** Plain body paragraph. */
    data class Paragraph(val spans: List<MdSpan>) : MdNode
    /**
     * Bullet or ordered item. [depth] is the nesting depth. [checked] is null for a plain item, else the
     * task-list state.
     */
    data class Bullet(
        val depth: Int,
        val marker: String,
        val checked: Boolean?,
        val spans: List<MdSpan>,
    ) : MdNode
    /** Block quote. */
    data class Quote(val spans: List<MdSpan>) : MdNode
    /** Fenced code block. [language] is the info-string, possibly blank. */
    data class Code(val language: String, val code: String, val closed: Boolean) : MdNode
    /** Pipe table. */
    data class Table(
        val align: List<MdAlign>,
        val header: List<List<MdSpan>>,
        val rows: List<List<List<MdSpan>>>,
    ) : MdNode
    /** Thematic break. */
    data object Rule : MdNode
    /** Non-fatal notice shown as plain text. */
    data class Notice(val text: String) : MdNode
}
