/*
 * Renders a parsed markdown document as Compose UI, either as one flattened, line-limited text or
 * as a column of per-block composables. Inline spans become an AnnotatedString through
 * appendSpans, which tags each link range with LINK_TAG. MdRichText later resolves a gesture
 * position back to that tag through urlAt. Taps on a link open it, and long-presses copy it
 * through copyText; other gestures go to the caller's fallbacks. Colors come from an MdPalette
 * built for either the normal surface or an accent surface, and parsed results are remembered per
 * node, palette and style.
 */
package app.garvimex.ui.markdown

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import kotlinx.coroutines.delay

/**
 * Annotation tag shared by two places: appendSpans writes it over each link's text range, and
 * urlAt reads it back to find the URL under a touch.
 */
private const val LINK_TAG = "md_link"

/** Palette for markdown on the regular surface. */
@Composable
fun mdPalette(): MdPalette {
    // In dark mode two of the slots take fixed colors, and in light mode they take the background;
    // the other slots come straight from the theme.
    val colors = Rs.colors
    return MdPalette(
        colors.text,
        colors.textSecondary,
        colors.accent,
        if (colors.isDark) Color(0xFF1B1917) else colors.background,
        colors.separator,
        colors.accent.copy(alpha = 0.6f),
        colors.background.copy(alpha = 0.45f),
        if (colors.isDark) Color(0xFF2C2825) else colors.background,
        colors.separator,
        colors.accent,
    )
}

/** Palette for markdown drawn on an accent-colored surface: everything in one ink color. */
@Composable
fun mdOnAccentPalette(): MdPalette {
    // Ink is chosen against the theme's darkness so that every slot stays legible on the accent
    // fill; the slots differ only in alpha.
    val ink = if (Rs.colors.isDark) Color.Black else Color.White
    return MdPalette(
        ink,
        ink.copy(alpha = 0.88f),
        ink,
        ink.copy(alpha = 0.16f),
        ink.copy(alpha = 0.28f),
        ink.copy(alpha = 0.7f),
        ink.copy(alpha = 0.12f),
        ink.copy(alpha = 0.16f),
        ink.copy(alpha = 0.28f),
        ink,
    )
}

/**
 * The markdown renderer.
 *
 * Two modes, chosen by the caller:
 *  - bounded (`maxLines` set): the document is flattened into one [BasicText].
 *  - expanded (`maxLines` == MAX_VALUE): full block layout.
 */
@Composable
fun MarkdownView(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = RsType.body,
    color: Color = Rs.colors.text,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    palette: MdPalette = mdPalette(),
    onOpenLink: ((String) -> Unit)? = null,
    /** Fallback tap when the gesture didn't land on a link. */
    onTapElse: (() -> Unit)? = null,
    /** Fallback long-press when the gesture didn't land on a link. */
    onLongPressElse: (() -> Unit)? = null,
) = MarkdownView(
    doc = MarkdownCache.doc(text),
    modifier = modifier,
    style = style,
    color = color,
    maxLines = maxLines,
    overflow = overflow,
    palette = palette,
    onOpenLink = onOpenLink,
    onTapElse = onTapElse,
    onLongPressElse = onLongPressElse,
)

/** Renders an already parsed document. */
@Composable
fun MarkdownView(
    doc: MdDoc,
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
    // An empty document emits no composable at all, so the caller's modifier, padding included,
    // takes no space.
    if (doc.isEmpty) return

    // Bounded preview: flatten block structure to plain lines; links stay tappable.
    if (maxLines != Int.MAX_VALUE) {
        // The flattened string depends only on the document and palette colors, so style and
        // maxLines changes reuse it.
        val preview = remember(doc, palette) { previewAnnotated(doc, palette) }
        // A single text keeps maxLines and overflow meaningful across blocks, which a Column of
        // separate texts could not do.
        MdRichText(
            text = preview,
            style = style,
            color = color,
            modifier = modifier,
            maxLines = maxLines,
            overflow = overflow,
            onOpenLink = onOpenLink,
            onTapElse = onTapElse,
            onLongPressElse = onLongPressElse,
        )
        return
    }

    // Blocks are stacked with 6dp between them; a Heading adds its own 2dp top padding on top of
    // this.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        doc.nodes.forEachIndexed { index, node ->
            when (node) {
                is MdNode.Paragraph -> {
                    // Keyed on node, palette and style, so an unchanged paragraph is not rebuilt
                    // when another node in the document changes.
                    val a = remember(node, palette, style) { node.spans.annotated(palette, style) }
                    MdRichText(a, style, color, onOpenLink = onOpenLink, onTapElse = onTapElse, onLongPressElse = onLongPressElse)
                }
                is MdNode.Heading -> {
                    // The span base uses the heading style, so the heading weight also applies
                    // inside nested spans such as links.
                    val a = remember(node, palette, style) {
                        node.spans.annotated(palette, headingStyle(node.level, style))
                    }
                    // The first node gets no extra top padding, so a leading heading sits flush
                    // with the top of the view.
                    MdRichText(a, headingStyle(node.level, style), color, Modifier.padding(top = if (index == 0) 0.dp else 2.dp), onOpenLink = onOpenLink, onTapElse = onTapElse, onLongPressElse = onLongPressElse)
                }
                is MdNode.Bullet -> BulletLine(node, palette, style, color, onOpenLink, onTapElse, onLongPressElse)
                is MdNode.Quote -> QuoteBlock(node, palette, style, color, onOpenLink, onTapElse, onLongPressElse)
                is MdNode.Code -> CodeBlock(node, palette, style)
                is MdNode.Table -> TableBlock(node, palette, style, color, onOpenLink)
                // Thin 0.5dp full-width line drawn in the separator color.
                MdNode.Rule -> Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 2.dp)
                        .height(0.5.dp)
                        .background(palette.separator),
                )
                is MdNode.Notice ->
                    BasicText(
                        text = node.text,
                        style = RsType.caption.copy(color = palette.secondary),
                    )
            }
        }
    }
}

/** Heading sizes, pinned to the app's type scale. */
private fun headingStyle(level: Int, base: TextStyle): TextStyle = when (level) {
    // Level 1 takes the title style outright and ignores the base; level 2 is headline set to
    // semibold; levels 3 and deeper keep the base size and only become semibold.
    1 -> RsType.title
    2 -> RsType.headline.copy(fontWeight = FontWeight.SemiBold)
    else -> base.copy(fontWeight = FontWeight.SemiBold)
}

/**
 * Draws one list item as a marker column followed by the item's text, which fills the rest of the
 * row.
 */
@Composable
private fun BulletLine(
    item: MdNode.Bullet,
    palette: MdPalette,
    style: TextStyle,
    color: Color,
    onOpenLink: ((String) -> Unit)?,
    onTapElse: (() -> Unit)?,
    onLongPressElse: (() -> Unit)?,
) {
    // Nesting indents by 14dp per level, so for example depth 2 starts 28dp in.
    Row(modifier = Modifier.padding(start = (item.depth * 14).dp), verticalAlignment = Alignment.Top) {
        // A task item's checked state overrides the parsed marker; a plain item shows its own
        // marker, such as a bullet or an ordinal.
        val mark = when (item.checked) {
            true -> "☑"
            false -> "☐"
            null -> item.marker
        }
        // The bullet glyph gets a narrower 16dp column, and other markers get 22dp. Both are
        // minimums, so a long marker can still grow its column.
        BasicText(
            text = mark,
            modifier = Modifier.widthIn(min = if (item.marker == "•") 16.dp else 22.dp),
            style = style.copy(
                color = if (item.checked != null || item.marker == "•") palette.accent else palette.secondary,
                fontWeight = if (item.marker == "•") FontWeight.Bold else FontWeight.Medium,
            ),
        )
        // The bullet text is placed with weight(1f), so it wraps within the space that remains
        // after the marker.
        val rendered = remember(item.spans, palette, style) { item.spans.annotated(palette, style) }
        MdRichText(rendered, style, color, Modifier.weight(1f), onOpenLink = onOpenLink, onTapElse = onTapElse, onLongPressElse = onLongPressElse)
    }
}

/**
 * Draws a quote as a narrow colored bar beside a tinted text area.
 */
@Composable
private fun QuoteBlock(
    item: MdNode.Quote,
    palette: MdPalette,
    style: TextStyle,
    color: Color,
    onOpenLink: ((String) -> Unit)?,
    onTapElse: (() -> Unit)?,
    onLongPressElse: (() -> Unit)?,
) {
    // IntrinsicSize.Min gives the row the height of its text, which lets the bar's fillMaxHeight
    // match it instead of collapsing.
    Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
        Box(
            modifier = Modifier
                .width(3.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(2.dp))
                .background(palette.quoteBar),
        )
        Box(
            modifier = Modifier
                .weight(1f)
                .background(palette.quoteBg),
        ) {
            // The secondary color is set both in the span base and as the text color, so plain
            // runs and styled runs both come out muted; links still override it with palette.link.
            val rendered = remember(item.spans, palette, style) {
                item.spans.annotated(palette, style.copy(color = palette.secondary))
            }
            MdRichText(
                text = rendered,
                style = style,
                color = palette.secondary,
                modifier = Modifier.padding(start = 10.dp, top = 2.dp, end = 6.dp, bottom = 2.dp),
                onOpenLink = onOpenLink,
                onTapElse = onTapElse,
                onLongPressElse = onLongPressElse,
            )
        }
    }
}

/**
 * Shows a fenced code block with a header row (language label plus a copy button) above
 * horizontally scrolling monospace text.
 */
@Composable
private fun CodeBlock(code: MdNode.Code, palette: MdPalette, style: TextStyle) {
    val context = LocalContext.current
    // The copied flag is keyed on the code text, so it resets when a block's content changes, for
    // example while it is still streaming.
    var copied by remember(code.code) { mutableStateOf(false) }
    // The effect restarts on each change of copied and resets the label after 1.5s. A second tap
    // while the label shows leaves copied true, so the running delay is not restarted.
    LaunchedEffect(copied) {
        if (copied) {
            delay(1500)
            copied = false
        }
    }
    // The click lambda is rebuilt when the context, the node or the flag changes, so it always
    // copies the current code.
    val onCopy = remember(context, code, copied) {
        {
            copyText(context, "煜办代码", code.code)
            copied = true
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(palette.codeBg)
            .border(0.5.dp, palette.codeBorder, RoundedCornerShape(10.dp)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, top = 2.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank language falls back to a generic label, and the label gains a second part
            // while the block is not yet closed.
            BasicText(
                text = code.language.ifBlank { if (code.closed) "代码" else "代码 · 生成中" },
                modifier = Modifier.weight(1f),
                style = RsType.caption.copy(color = palette.secondary),
            )
            BasicText(
                text = if (copied) "已复制" else "复制",
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onCopy)
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                style = RsType.caption.copy(color = palette.link, fontWeight = FontWeight.Medium),
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 10.dp)
                .padding(top = 2.dp, bottom = 10.dp),
        ) {
            // A blank block renders a single space, so it still lays out one line of height
            // instead of collapsing to zero.
            BasicText(
                text = code.code.ifBlank { " " },
                style = style.copy(
                    color = palette.text,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 19.sp,
                ),
                // No wrapping: long code lines scroll horizontally.
                softWrap = false,
            )
        }
    }
}

/**
 * Draws a table as a bordered grid that scrolls horizontally as one unit, with a header row and a
 * separator line before every body row.
 */
@Composable
private fun TableBlock(
    table: MdNode.Table,
    palette: MdPalette,
    style: TextStyle,
    color: Color,
    onOpenLink: ((String) -> Unit)?,
) {
    // Natural column widths, one horizontal scroll for the whole grid.
    val widths = remember(table) { columnWidths(table) }
    // Cells use a smaller fixed size and line height than body text, independent of the caller's
    // font size.
    val cell = style.copy(fontSize = 13.sp, lineHeight = 18.sp)
    // width(IntrinsicSize.Max) placed after horizontalScroll sizes the column to its widest row,
    // so each fillMaxWidth separator and row spans exactly the grid, not an unbounded width.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .border(0.5.dp, palette.separator, RoundedCornerShape(10.dp))
            .background(palette.codeBg)
            .horizontalScroll(rememberScrollState())
            .width(IntrinsicSize.Max),
    ) {
        // Header and body rows share one list of widths, which keeps the columns aligned across
        // rows.
        TableRow(table.header, widths, cell, color, palette, header = true, align = table.align, onOpenLink = onOpenLink)
        table.rows.forEach { row ->
            Box(Modifier.fillMaxWidth().height(0.5.dp).background(palette.separator))
            TableRow(row, widths, cell, color, palette, header = false, align = table.align, onOpenLink = onOpenLink)
        }
    }
}

/**
 * Draws one table row; the cells are padded to their column widths and divided by vertical lines.
 */
@Composable
private fun TableRow(
    cells: List<List<MdSpan>>,
    widths: List<Dp>,
    cellStyle: TextStyle,
    color: Color,
    palette: MdPalette,
    header: Boolean,
    align: List<MdAlign>,
    onOpenLink: ((String) -> Unit)?,
) {
    // IntrinsicSize.Min lets the vertical dividers' fillMaxHeight reach the tallest cell in the
    // row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .background(if (header) palette.tableHeader else Color.Transparent),
    ) {
        // A row shorter than the header just draws fewer cells. Alignment falls back to Start, and
        // width falls back to 96dp, when the lists lack an entry for a column.
        cells.forEachIndexed { index, spans ->
            val alignment = when (align.getOrElse(index) { MdAlign.Start }) {
                MdAlign.Start -> TextAlign.Start
                MdAlign.Center -> TextAlign.Center
                MdAlign.End -> TextAlign.End
            }
            // The header's semibold weight is put into the span base, so it also applies to the
            // styled runs inside header cells.
            val rendered = remember(spans, palette, cellStyle, header, alignment) {
                spans.annotated(palette, cellStyle.copy(fontWeight = if (header) FontWeight.SemiBold else FontWeight.Normal))
            }
            // Table cells get only onOpenLink, so a tap off a link inside a table does not reach
            // the caller's onTapElse.
            MdRichText(
                text = rendered,
                style = cellStyle.copy(textAlign = alignment),
                color = color,
                modifier = Modifier
                    .width(widths.getOrElse(index) { 96.dp })
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                onOpenLink = onOpenLink,
            )
            // Dividers go only between cells, not after the last one.
            if (index < cells.lastIndex) {
                Box(Modifier.width(0.5.dp).fillMaxHeight().background(palette.separator))
            }
        }
    }
}

/** Each column sized from the character count of its longest cell (wide glyphs count double),
 *  clamped to 64..220 dp. */
private fun columnWidths(table: MdNode.Table): List<Dp> {
    // The column count is the widest of the header and all rows, so a body row longer than the
    // header still gets widths for its extra cells.
    val cols = maxOf(table.header.size, table.rows.maxOfOrNull { it.size } ?: 0)
    // A table with no cells at all yields no widths; TableRow then uses its 96dp fallback.
    if (cols <= 0) return emptyList()
    val chars = IntArray(cols)
    // Keeps each column's maximum weighted character count, with code points above 0x2E80 counted
    // as 2.
    fun measure(row: List<List<MdSpan>>) = row.forEachIndexed { i, spans ->
        if (i < cols) chars[i] = maxOf(chars[i], spansText(spans).sumOf { if (it.code > 0x2E80) 2 else 1 })
    }
    measure(table.header)
    table.rows.forEach(::measure)
    // Width is 7dp per counted character plus 22dp. A 10-character column gives 92dp, 3 characters
    // give 43dp raised to 64dp, and 40 characters give 302dp cut to 220dp.
    return chars.map { (it * 7 + 22).dp.coerceAtMost(220.dp).coerceAtLeast(64.dp) }
}

/**
 * Renders an [AnnotatedString] and resolves taps/long-presses on link annotations. A tap on a link
 * opens it, a long-press on a link copies it; anywhere else falls back to [onTapElse]/[onLongPressElse].
 */
@Composable
private fun MdRichText(
    text: AnnotatedString,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onOpenLink: ((String) -> Unit)? = null,
    onTapElse: (() -> Unit)? = null,
    onLongPressElse: (() -> Unit)? = null,
) {
    // The layout is reset to null when the text changes, so urlAt reports no link until the new
    // layout arrives, and a gesture in that window goes to the fallbacks.
    var layout by remember(text) { mutableStateOf<TextLayoutResult?>(null) }
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // With no callbacks the text gets no pointerInput, so it does not consume gestures meant for
    // its parent.
    val linkModifier = if (onOpenLink == null && onTapElse == null && onLongPressElse == null) {
        Modifier
    } else {
        // Keys restart gesture detection whenever the text or any callback changes; the handlers
        // read the layout from state at gesture time, so a relayout needs no restart.
        Modifier.pointerInput(text, onOpenLink, onTapElse, onLongPressElse) {
            // A tap on a link with no onOpenLink falls through to onTapElse instead of doing
            // nothing.
            detectTapGestures(
                onTap = { position ->
                    val url = urlAt(layout, text, position)
                    if (url != null && onOpenLink != null) onOpenLink(url) else onTapElse?.invoke()
                },
                onLongPress = { position ->
                    val url = urlAt(layout, text, position)
                    if (url != null) {
                        // A long-press on a link copies it even when onOpenLink is null, and then
                        // skips onLongPressElse.
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        copyText(context, "链接", url)
                    } else {
                        onLongPressElse?.invoke()
                    }
                },
            )
        }
    }
    // Each layout pass stores its result in state for urlAt to map touch positions to character
    // offsets.
    BasicText(
        text = text,
        modifier = modifier.then(linkModifier),
        style = style.copy(color = color),
        onTextLayout = { layout = it },
        overflow = overflow,
        maxLines = maxLines,
    )
}

/** The link annotation under [position], or `null`. */
internal fun urlAt(layout: TextLayoutResult?, annotated: AnnotatedString, position: Offset): String? {
    // With no layout yet or empty text, nothing can be hit, and both cases return null.
    if (layout == null) return null
    if (annotated.isEmpty()) return null
    // Clamping keeps the offset inside the string, so the lookup range stays valid, and after the
    // zero check below, offset - 1 is never negative.
    val offset = layout.getOffsetForPosition(position).coerceIn(0, annotated.length)
    // The first lookup is at the exact offset; only if that finds no link does the preceding
    // character get checked.
    annotated.getStringAnnotations(LINK_TAG, offset, offset).firstOrNull()?.let { return it.item }
    if (offset <= 0) return null
    // A touch just past the end of a link still counts as that link.
    return annotated.getStringAnnotations(LINK_TAG, offset - 1, offset).firstOrNull()?.item
}

/**
 * Builds one span list into an AnnotatedString, with base as the starting style for every run.
 */
private fun List<MdSpan>.annotated(palette: MdPalette, base: SpanStyle): AnnotatedString =
    buildAnnotatedString { appendSpans(this@annotated, base, palette) }

/**
 * Only the character-level part of the TextStyle is used here; paragraph settings such as
 * textAlign are applied separately by the text composable.
 */
private fun List<MdSpan>.annotated(palette: MdPalette, base: TextStyle): AnnotatedString =
    annotated(palette, base.toSpanStyle())

/**
 * Walks spans recursively; each styled span both pushes its style around its children and passes
 * the extended base down. For example, italic inside bold builds base+SemiBold+Italic, so nested
 * styles accumulate.
 */
private fun AnnotatedString.Builder.appendSpans(spans: List<MdSpan>, base: SpanStyle, palette: MdPalette) {
    for (span in spans) {
        when (span) {
            is MdSpan.Text -> append(span.text)
            is MdSpan.Bold -> withStyle(base.copy(fontWeight = FontWeight.SemiBold)) {
                appendSpans(span.children, base.copy(fontWeight = FontWeight.SemiBold), palette)
            }
            is MdSpan.Italic -> withStyle(base.copy(fontStyle = FontStyle.Italic)) {
                appendSpans(span.children, base.copy(fontStyle = FontStyle.Italic), palette)
            }
            is MdSpan.Strike -> withStyle(base.copy(textDecoration = TextDecoration.LineThrough)) {
                appendSpans(span.children, base.copy(textDecoration = TextDecoration.LineThrough), palette)
            }
            is MdSpan.Code -> withStyle(
                base.copy(fontSize = 13.sp, fontFamily = FontFamily.Monospace, background = palette.codeBg),
            ) {
                // A space on each side widens the code background past the glyphs; these two extra
                // characters are part of the string and are covered by the surrounding link
                // annotation if the code sits inside a link.
                append(" ")
                append(span.text)
                append(" ")
            }
            is MdSpan.Link -> {
                // The start and end are read from the builder's current length, so the annotation
                // covers exactly the characters appended for this link's children.
                val start = length
                withStyle(base.copy(color = palette.link, textDecoration = TextDecoration.Underline)) {
                    appendSpans(span.children, base.copy(color = palette.link), palette)
                }
                val end = length
                // A link whose children produce no text adds no annotation, so it cannot be hit.
                if (end > start) addStringAnnotation(LINK_TAG, span.url, start, end)
            }
            is MdSpan.Citation -> withStyle(
                base.copy(
                    color = palette.accent,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    baselineShift = BaselineShift.Superscript,
                ),
            ) {
                // The citation label is drawn small and raised, in the accent color; it carries no
                // link annotation, so tapping it counts as a tap elsewhere.
                append(span.label)
            }
        }
    }
}

/** Flattens the document into plain lines for the bounded preview. */
private fun previewAnnotated(doc: MdDoc, palette: MdPalette): AnnotatedString = buildAnnotatedString {
    // The base sets only the palette text color; MdRichText applies the caller's color over it.
    val base = SpanStyle(color = palette.text)
    var first = true
    // Writes a newline before every line except the first, so the preview has no leading or
    // trailing blank line.
    fun line() {
        if (!first) append('\n')
        first = false
    }
    // List nesting depth and quote bars are dropped here; each block becomes one line at most.
    for (node in doc.nodes) {
        when (node) {
            is MdNode.Paragraph -> {
                line()
                appendSpans(node.spans, base, palette)
            }
            is MdNode.Heading -> {
                line()
                appendSpans(node.spans, base.copy(fontWeight = FontWeight.SemiBold), palette)
            }
            is MdNode.Bullet -> {
                line()
                append(
                    when (node.checked) {
                        true -> "☑ "
                        false -> "☐ "
                        null -> node.marker + " "
                    },
                )
                appendSpans(node.spans, base, palette)
            }
            is MdNode.Quote -> {
                line()
                appendSpans(node.spans, base.copy(color = palette.secondary), palette)
            }
            is MdNode.Code -> {
                line()
                append("[代码] ")
                // Only the first source line shows, cut to 120 characters, so a long block costs
                // one preview line; empty code leaves just the prefix.
                append((node.code.lineSequence().firstOrNull() ?: "").take(120))
            }
            is MdNode.Table -> {
                line()
                // Only the header cells appear, joined with a middle dot; an ellipsis follows when
                // body rows exist, and the rows themselves are not shown.
                append(node.header.joinToString(" · ") { spansText(it) })
                if (node.rows.isNotEmpty()) append(" · …")
            }
            // A rule adds nothing, not even a line break, so the lines around it join directly.
            MdNode.Rule -> Unit
            is MdNode.Notice -> {
                line()
                append(node.text)
            }
        }
    }
}

internal fun copyText(context: Context, label: String, text: String) {
    // If the system service is missing or is not a ClipboardManager, the copy is skipped without
    // an error.
    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    manager.setPrimaryClip(ClipData.newPlainText(label, text))
}
