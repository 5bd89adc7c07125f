package app.garvimex.ui.markdown

/** An inline segment of parsed markdown. */
sealed interface MdSpan {
    data class Text(val text: String) : MdSpan
    /**
     * Children allow nesting, such as a link inside bold text.
     */
    data class Bold(val children: List<MdSpan>) : MdSpan
    data class Italic(val children: List<MdSpan>) : MdSpan
    data class Strike(val children: List<MdSpan>) : MdSpan
    /**
     * Holds plain text rather than child spans, so code cannot contain nested styling.
     */
    data class Code(val text: String) : MdSpan
    data class Link(val children: List<MdSpan>, val url: String) : MdSpan
    /** A citation reference, held by its label. */
    data class Citation(val label: String) : MdSpan
}
