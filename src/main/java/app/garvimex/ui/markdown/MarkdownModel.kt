/*
 * Flattens a span tree into its visible text, which the inline parser uses to reduce an image link
 * to its alt text.
 */
package app.garvimex.ui.markdown

/** 拍扁成纯文本。 */
internal fun spansText(spans: List<MdSpan>): String {
    val sb = StringBuilder()
    fun walk(list: List<MdSpan>) {
        // Styling and link URLs are dropped, while code text and citation labels are appended as
        // they are.
        for (s in list) when (s) {
            is MdSpan.Text -> sb.append(s.text)
            is MdSpan.Bold -> walk(s.children)
            is MdSpan.Italic -> walk(s.children)
            is MdSpan.Strike -> walk(s.children)
            is MdSpan.Code -> sb.append(s.text)
            is MdSpan.Link -> walk(s.children)
            is MdSpan.Citation -> sb.append(s.label)
        }
    }
    walk(spans)
    return sb.toString()
}
