package app.garvimex.yuban

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

import app.garvimex.ui.markdown.HtmlText
import app.garvimex.ui.markdown.MarkdownView
import app.garvimex.ui.markdown.MdPalette
import app.garvimex.ui.markdown.mdPalette
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType

/**
 * Renders message-content text through [MarkdownView]. Text containing a literal `\` is first passed
 * through [normalizeEscapedText].
 *
 * When [onOpenLink] is null, links open in the [YuBanWebState] provided via [LocalYuBanWeb], if any.
 */
@Composable
fun YuBanRich(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = RsType.body,
    color: Color = Rs.colors.text,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    palette: MdPalette = mdPalette(),
    onOpenLink: ((String) -> Unit)? = null,
    onTapElse: (() -> Unit)? = null,
    onLongPressElse: (() -> Unit)? = null,
) {
    val web = LocalYuBanWeb.current
    // Keyed on web so the same lambda is reused across recompositions until the provided state
    // changes. With no provided state, opened links do nothing.
    val openInWeb = remember<(String) -> Unit>(web) { { url -> web?.open(url) } }
    // Only text containing a backslash goes through normalizeEscapedText. Everything else is
    // passed on unchanged.
    val normalized = if ('\\' in text) normalizeEscapedText(text) else text
    MarkdownView(
        normalized,
        modifier,
        style,
        color,
        maxLines,
        overflow,
        palette,
        onOpenLink ?: openInWeb,
        onTapElse,
        onLongPressElse,
    )
}

/**
 * Renders a mail body. Bodies that look like HTML are converted with [HtmlText.toDoc]; if that yields
 * an empty document, the body is flattened with [HtmlText.toPlain] instead. Other bodies are rendered
 * as Markdown directly.
 *
 * When [onOpenLink] is null, links open in the [YuBanWebState] provided via [LocalYuBanWeb], if any.
 */
@Composable
fun YuBanMailBody(
    body: String,
    modifier: Modifier = Modifier,
    style: TextStyle = RsType.body,
    color: Color = Rs.colors.text,
    onOpenLink: ((String) -> Unit)? = null,
) {
    val web = LocalYuBanWeb.current
    // A caller-supplied handler always wins. Otherwise links go to the provided web state and are
    // dropped when there is none.
    val openLink = onOpenLink ?: remember<(String) -> Unit>(web) { { url -> web?.open(url) } }
    val normalized = if ('\\' in body) normalizeEscapedText(body) else body
    // HTML detection and conversion run on the normalized body, not the raw one.
    if (HtmlText.looksLikeHtml(normalized)) {
        // Conversion reruns only when the normalized body changes, not on every recomposition.
        val doc = remember(normalized) { HtmlText.toDoc(normalized) }
        if (doc.isEmpty) {
            // Nothing usable came out of the HTML conversion: show the tag-stripped text rather
            // than the raw source.
            MarkdownView(HtmlText.toPlain(normalized), modifier, style, color, onOpenLink = openLink)
        } else {
            MarkdownView(doc, modifier, style, color, onOpenLink = openLink)
        }
    } else {
        MarkdownView(normalized, modifier, style, color, onOpenLink = openLink)
    }
}

/**
 * Renders a short mail preview, ellipsized after [maxLines]. HTML-looking previews are shown as
 * plain [Text] built from [HtmlText.toPlain]; anything else goes through [MarkdownView].
 */
@Composable
fun YuBanMailPreview(
    body: String,
    modifier: Modifier = Modifier,
    style: TextStyle = RsType.subhead,
    color: Color = Rs.colors.textSecondary,
    maxLines: Int = 2,
) {
    val normalized = if ('\\' in body) normalizeEscapedText(body) else body
    // As in YuBanMailBody, detection sees the normalized text.
    if (HtmlText.looksLikeHtml(normalized)) {
        // Only the cleaned-up text is needed for a short preview, not the formatting.
        val plain = remember(normalized) { HtmlText.toPlain(normalized) }
        Text(
            text = plain,
            modifier = modifier,
            style = style,
            color = color,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    } else {
        // Positional arguments follow MarkdownView's order, with maxLines before overflow, as in
        // YuBanRich.
        MarkdownView(
            normalized,
            modifier,
            style,
            color,
            maxLines,
            TextOverflow.Ellipsis,
        )
    }
}
