/*
 * HTML-like text goes to HtmlText. Anything else is parsed through MarkdownCache and flattened
 * with plainText, and null or blank input gives an empty string.
 */
package app.garvimex.ui.markdown

/**
 * 正文转纯文本：像 HTML 的交给 [HtmlText]，其余按 Markdown 解析后取文本。
 */
object MarkdownPlain {

    fun toPlain(text: String?): String {
        val t = text ?: ""
        if (t.isBlank()) return ""
        return if (HtmlText.looksLikeHtml(t)) {
            HtmlText.toPlain(t)
        } else {
            MarkdownCache.doc(t).plainText()
        }
    }
}
