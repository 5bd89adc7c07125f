/*
 * Renders skill report cards in Compose from a card's icon, ordered fields and values, tinted by a
 * per-icon colour set that falls back to the star set for unknown icons. SkillCardRow is the
 * compact list row, SkillCardBody walks the card's report fields, and SkillIcon draws a tile plus
 * a canvas glyph. For each field, SkillCardBody drops missing or empty values through isEmpty
 * before FieldBlock picks a layout by field type. That order matters, because the Number branch
 * unwraps its value without a null check. Every composable reads the current theme from Rs.colors,
 * and weekly cards get their own background colour.
 */
package app.garvimex.ui.skills

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.garvimex.skills.CardQuote
import app.garvimex.skills.FieldType
import app.garvimex.skills.FieldValue
import app.garvimex.skills.SkillCard
import app.garvimex.skills.SkillField
import app.garvimex.ui.reportFields
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.formatStamp
import app.garvimex.ui.verify.springClick

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Skill report renderer. Renders a `SkillCard` for any skill from its `icon`, ordered fields and
 * values: the compact `SkillCardRow`, the full `SkillCardBody`, and the `SkillIcon` tile.
 *
 * Colours are a small set of tints per icon rather than the full Material3 scheme.
 */

/** Light/dark/ink tint set per stock icon. */
private val TINTS: Map<String, Tint> = mapOf(
    "meeting" to Tint(light = Color(0xFFDCE6F2), dark = Color(0xFF2E3A48), ink = Color(0xFF4F6E92)),
    "sunset" to Tint(light = Color(0xFFFCE3CF), dark = Color(0xFF4A3426), ink = Color(0xFFE0782E)),
    "calendar_week" to Tint(light = Color(0xFFE6E1F3), dark = Color(0xFF36314A), ink = Color(0xFF6E5FA6)),
    "review" to Tint(light = Color(0xFFF8DCD3), dark = Color(0xFF4A2F2A), ink = Color(0xFFC8624A)),
    "timeline" to Tint(light = Color(0xFFEDE5D6), dark = Color(0xFF3C3529), ink = Color(0xFF8C7652)),
    "mic" to Tint(light = Color(0xFFF7E6BF), dark = Color(0xFF473C22), ink = Color(0xFFB98A1C)),
    "heart" to Tint(light = Color(0xFFF6D9E1), dark = Color(0xFF4A2B34), ink = Color(0xFFC25A78)),
    "bulb" to Tint(light = Color(0xFFD7EEE4), dark = Color(0xFF243F35), ink = Color(0xFF3F8F6F)),
    "chat" to Tint(light = Color(0xFFE2ECD8), dark = Color(0xFF313D28), ink = Color(0xFF66864A)),
    "star" to Tint(light = Color(0xFFFBE9C6), dark = Color(0xFF4A3D22), ink = Color(0xFFD08A16)),
)

/** Glyph and accent colour for an icon; calendar_week uses a lighter ink in dark mode. */
@Composable
fun skillInk(icon: String): Color =
    if (icon == "calendar_week" && Rs.colors.isDark) Color(0xFFC2B5F5)
    else (TINTS[icon] ?: TINTS.getValue("star")).ink

/** Icon tile: rounded tile with the stock glyph. */
@Composable
fun SkillIcon(icon: String, size: Dp = 44.dp) {
    val colors = Rs.colors
    // The star entry doubles as the fallback, so getValue throws if "star" is ever removed from
    // TINTS.
    val tint = TINTS[icon] ?: TINTS.getValue("star")
    // Clip comes before background so the tint fills only the rounded shape; the corner radius
    // scales with the tile, for example 13.2dp on a 44dp tile.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.3f))
            .background(if (colors.isDark) tint.dark else tint.light),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph canvas is half the tile, for example 22dp inside the default 44dp, and is
        // centred by the Box, so all glyph coordinates are fractions of that inner square.
        Canvas(modifier = Modifier.size(size * 0.5f)) { glyph(icon, tint.ink) }
    }
}

/** Hand-drawn stock glyphs (round caps, thin strokes); unknown icons draw a star. */
private fun DrawScope.glyph(icon: String, ink: Color) {
    // Every glyph coordinate is a fraction of the canvas width or height, so the shapes scale with
    // any tile size.
    val w = size.width
    val h = size.height
    // The stroke is a tenth of the shorter side, for example 2.2dp on a 22dp canvas, and the
    // calendar dots and timeline nodes use it as their radius unit.
    val sw = size.minDimension * 0.10f
    val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
    when (icon) {
        "meeting" -> {
            // Two head circles, the second smaller and lower, with shoulder arcs below them.
            drawCircle(ink, 0.16f * w, Offset(0.34f * w, 0.30f * h), style = stroke)
            drawCircle(ink, 0.13f * w, Offset(0.72f * w, 0.36f * h), style = stroke)
            // With y pointing down, a 180° start and 180° sweep traces the top half of the oval,
            // so the shoulders bow upward.
            drawArc(ink, 180f, 180f, false, Offset(0.06f * w, 0.58f * h), Size(0.56f * w, 0.60f * h), style = stroke)
            drawArc(ink, 200f, 140f, false, Offset(0.52f * w, 0.62f * h), Size(0.42f * w, 0.50f * h), style = stroke)
        }
        "calendar_week" -> {
            // Outline of the calendar page; the header line below it sits at 40% of the height.
            drawRoundRect(ink, Offset(0.08f * w, 0.16f * h), Size(0.84f * w, 0.76f * h), CornerRadius(0.14f * w), style = stroke)
            drawLine(ink, Offset(0.08f * w, 0.40f * h), Offset(0.92f * w, 0.40f * h), strokeWidth = sw)
            // Each peg runs from 0.04h to 0.24h, so it crosses the page's top edge at 0.16h like a
            // binding ring.
            fun peg(x: Float) = drawLine(ink, Offset(x * w, 0.04f * h), Offset(x * w, 0.24f * h), strokeWidth = sw, cap = StrokeCap.Round)
            peg(0.30f); peg(0.70f)
            // Three filled dots share one row; their radius is 0.7 of the stroke width, about
            // 1.5dp on a 22dp canvas.
            listOf(0.30f, 0.50f, 0.70f).forEach { cx -> drawCircle(ink, sw * 0.7f, Offset(cx * w, 0.64f * h)) }
        }
        "sunset" -> {
            // The top half of a circle of radius 0.28w centred at (0.5w, 0.64h), so the horizon
            // line just below cuts under the sun's flat edge.
            drawArc(ink, 180f, 180f, false, Offset(0.22f * w, 0.36f * h), Size(0.56f * w, 0.56f * h), style = stroke)
            drawLine(ink, Offset(0.04f * w, 0.66f * h), Offset(0.96f * w, 0.66f * h), strokeWidth = sw, cap = StrokeCap.Round)
            drawLine(ink, Offset(0.28f * w, 0.86f * h), Offset(0.72f * w, 0.86f * h), strokeWidth = sw, cap = StrokeCap.Round)
            // Three short rays above the sun: one vertical, then two diagonals that mirror each
            // other around x = 0.5w.
            drawLine(ink, Offset(0.5f * w, 0.04f * h), Offset(0.5f * w, 0.20f * h), strokeWidth = sw, cap = StrokeCap.Round)
            drawLine(ink, Offset(0.14f * w, 0.24f * h), Offset(0.24f * w, 0.34f * h), strokeWidth = sw, cap = StrokeCap.Round)
            drawLine(ink, Offset(0.86f * w, 0.24f * h), Offset(0.76f * w, 0.34f * h), strokeWidth = sw, cap = StrokeCap.Round)
        }
        "review" -> {
            // Two curved pages that meet at the spine at x = 0.5w, tracing the left page down and
            // the right page back up to the starting point.
            val book = Path().apply {
                moveTo(0.5f * w, 0.24f * h)
                quadraticTo(0.3f * w, 0.12f * h, 0.06f * w, 0.18f * h)
                lineTo(0.06f * w, 0.84f * h)
                quadraticTo(0.3f * w, 0.78f * h, 0.5f * w, 0.9f * h)
                quadraticTo(0.7f * w, 0.78f * h, 0.94f * w, 0.84f * h)
                lineTo(0.94f * w, 0.18f * h)
                quadraticTo(0.7f * w, 0.12f * h, 0.5f * w, 0.24f * h)
                close()
            }
            drawPath(book, ink, style = stroke)
            // The spine is drawn separately because the closed path runs only around the outer
            // edge.
            drawLine(ink, Offset(0.5f * w, 0.24f * h), Offset(0.5f * w, 0.88f * h), strokeWidth = sw)
        }
        "timeline" -> {
            drawLine(ink, Offset(0.24f * w, 0.08f * h), Offset(0.24f * w, 0.92f * h), strokeWidth = sw, cap = StrokeCap.Round)
            // Three nodes sit on the vertical rail at 20%, 50% and 80% of the height, each with a
            // line to its right.
            listOf(0.2f, 0.5f, 0.8f).forEachIndexed { i, fy ->
                drawCircle(ink, sw * 1.1f, Offset(0.24f * w, fy * h))
                // The middle line (i == 1) ends at 0.78w instead of 0.92w, which breaks up the
                // three equal rows.
                drawLine(ink, Offset(0.44f * w, fy * h), Offset((if (i == 1) 0.78f else 0.92f) * w, fy * h), strokeWidth = sw, cap = StrokeCap.Round)
            }
        }
        "mic" -> {
            // Capsule body: a corner radius of half its 0.32w width rounds the ends fully.
            drawRoundRect(ink, Offset(0.34f * w, 0.04f * h), Size(0.32f * w, 0.54f * h), CornerRadius(0.16f * w), style = stroke)
            // Sweeping 0° to 180° clockwise traces the bottom half of the oval, the cradle under
            // the capsule; its lowest point at 0.76h is where the stand starts.
            drawArc(ink, 0f, 180f, false, Offset(0.18f * w, 0.30f * h), Size(0.64f * w, 0.46f * h), style = stroke)
            drawLine(ink, Offset(0.5f * w, 0.76f * h), Offset(0.5f * w, 0.94f * h), strokeWidth = sw, cap = StrokeCap.Round)
        }
        "heart" -> {
            // Four cubic segments leave the bottom point (0.5w, 0.88h), run up the left lobe to
            // the dip at (0.5w, 0.30h), then mirror down the right lobe back to the start.
            val hp = Path().apply {
                moveTo(0.5f * w, 0.88f * h)
                cubicTo(0.1f * w, 0.62f * h, 0.0f * w, 0.30f * h, 0.26f * w, 0.16f * h)
                cubicTo(0.40f * w, 0.10f * h, 0.48f * w, 0.20f * h, 0.5f * w, 0.30f * h)
                cubicTo(0.52f * w, 0.20f * h, 0.60f * w, 0.10f * h, 0.74f * w, 0.16f * h)
                cubicTo(1.0f * w, 0.30f * h, 0.9f * w, 0.62f * h, 0.5f * w, 0.88f * h)
                close()
            }
            drawPath(hp, ink, style = stroke)
        }
        "bulb" -> {
            // The arc starts at 140° and sweeps 260°, leaving a 100° gap at the bottom, centred on
            // 90°, where the bulb's neck lines drop down.
            drawArc(ink, 140f, 260f, false, Offset(0.18f * w, 0.04f * h), Size(0.64f * w, 0.64f * h), style = stroke)
            drawLine(ink, Offset(0.36f * w, 0.64f * h), Offset(0.36f * w, 0.76f * h), strokeWidth = sw, cap = StrokeCap.Round)
            drawLine(ink, Offset(0.64f * w, 0.64f * h), Offset(0.64f * w, 0.76f * h), strokeWidth = sw, cap = StrokeCap.Round)
            // Two horizontal bars under the neck, the lower one shorter, form the screw base.
            drawLine(ink, Offset(0.36f * w, 0.78f * h), Offset(0.64f * w, 0.78f * h), strokeWidth = sw, cap = StrokeCap.Round)
            drawLine(ink, Offset(0.42f * w, 0.94f * h), Offset(0.58f * w, 0.94f * h), strokeWidth = sw, cap = StrokeCap.Round)
        }
        "chat" -> {
            // Rounded bubble body; the tail below hangs off its bottom edge at 0.72h.
            drawRoundRect(ink, Offset(0.06f * w, 0.10f * h), Size(0.88f * w, 0.62f * h), CornerRadius(0.2f * w), style = stroke)
            // The two tail strokes share the point (0.22w, 0.92h), making a V that opens back into
            // the bubble.
            drawLine(ink, Offset(0.30f * w, 0.72f * h), Offset(0.22f * w, 0.92f * h), strokeWidth = sw, cap = StrokeCap.Round)
            drawLine(ink, Offset(0.22f * w, 0.92f * h), Offset(0.50f * w, 0.72f * h), strokeWidth = sw, cap = StrokeCap.Round)
        }
        else -> { // star
            val sp = Path()
            // Ten vertices alternate between outer radius 0.46w (even i) and inner radius 0.20w
            // (odd i), spaced 36° apart.
            for (i in 0 until 10) {
                val rr = if (i % 2 == 0) 0.46f * w else 0.20f * w
                // Starting at -90° puts vertex 0 straight up at (0.5w, 0.54h - 0.46w), so the star
                // points upward; vertex 1 sits at -54° on the inner radius.
                val a = Math.toRadians((-90.0 + i * 36.0))
                val x = 0.5f * w + rr * kotlin.math.cos(a).toFloat()
                // The centre is at 0.54h rather than 0.5h, which shifts the star down slightly to
                // balance its top point.
                val y = 0.54f * h + rr * kotlin.math.sin(a).toFloat()
                if (i == 0) sp.moveTo(x, y) else sp.lineTo(x, y)
            }
            sp.close()
            drawPath(sp, ink, style = stroke)
        }
    }
}

/** Local time of day as HH:mm. */
fun clock(at: Long): String =
    Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))

/** Card start stamp, plus "–HH:mm" when the card has an end time. */
fun cardTime(card: SkillCard): String =
    formatStamp(card.at) + (card.endAt?.let { "–${clock(it)}" } ?: "")

/** Background band for weekly report cards. */
@Composable
fun weeklyBackground(): Color =
    if (Rs.colors.isDark) Color(0xFF34304F) else Color(0xFFE7E4F8)

/** Compact skill card row: icon, skill name and time, title and summary. */
@Composable
fun SkillCardRow(card: SkillCard, modifier: Modifier = Modifier) {
    val colors = Rs.colors
    // The weekly band is applied before padding, so the shaded background covers the padded area
    // too.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (card.skillId == "weekly") Modifier.background(weeklyBackground()) else Modifier)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A 36dp tile here, so its glyph canvas is 18dp.
        SkillIcon(icon = card.icon, size = 36.dp)
        Spacer(Modifier.width(12.dp))
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                buildAnnotatedString {
                    // The skill name takes the icon's ink colour, which matches the tile's glyph.
                    withStyle(SpanStyle(color = skillInk(card.icon), fontWeight = FontWeight.Medium)) {
                        append(card.skillName)
                    }
                    // Weekly rows sit on the shaded band and use the stronger secondary colour for
                    // the time; other rows use the tertiary one.
                    withStyle(SpanStyle(
                        color = if (card.skillId == "weekly") colors.textSecondary else colors.textTertiary,
                    )) { append(" · ${cardTime(card)}") }
                },
                style = RsType.caption,
            )
            // Title and summary are each capped at two lines so rows stay compact.
            Text(
                text = card.title,
                style = RsType.body.copy(fontWeight = FontWeight.SemiBold),
                color = colors.text,
                maxLines = 2,
            )
            // A blank summary is left out entirely rather than shown as an empty line.
            if (card.summary.isNotBlank()) {
                Text(
                    text = card.summary,
                    style = RsType.subhead,
                    color = colors.textSecondary,
                    maxLines = 2,
                )
            }
        }
    }
}

/** Full card body: every non-empty field rendered by type in template order. */
@Composable
fun SkillCardBody(card: SkillCard, onQuote: ((CardQuote) -> Unit)? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Fields are rendered in the order reportFields returns; a missing key or an empty value
        // (as isEmpty defines it) returns from the lambda, skipping only that field.
        reportFields(card).forEach { field ->
            val value = card.values[field.key]?.takeIf { !isEmpty(it, field.type) } ?: return@forEach
            // A weekly report's one_line field sits on a shaded band.
            if (card.skillId == "weekly" && field.key == "one_line") {
                // Only the weekly skill's one_line field gets the rounded shaded band; every other
                // field goes straight to FieldBlock.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(weeklyBackground())
                        .padding(14.dp),
                ) { FieldBlock(field, value, card.icon, onQuote) }
            } else {
                FieldBlock(field, value, card.icon, onQuote)
            }
        }
    }
}

/** Empty-value rule per field type. */
private fun isEmpty(value: FieldValue, type: FieldType): Boolean = when (type) {
    // Text counts as empty when it is null or only whitespace.
    FieldType.Text, FieldType.Paragraph -> value.text.isNullOrBlank()
    // List-based types are empty only when they have no items, even if every item is a blank
    // string.
    FieldType.Bullets, FieldType.Tags, FieldType.Checklist -> value.items.isEmpty()
    FieldType.Quotes -> value.quotes.isEmpty()
    // As an expression, this when must cover every FieldType, so a new type needs an empty rule
    // here.
    FieldType.Number -> value.number == null
    FieldType.Rating -> value.rating == null
}

/** One field: caption label + type-specific body. */
@Composable
private fun FieldBlock(field: SkillField, value: FieldValue, icon: String, onQuote: ((CardQuote) -> Unit)?) {
    val colors = Rs.colors
    // One accent colour drives the bullets, tags, checkboxes, quote bars and rating segments.
    val ink = skillInk(icon)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The calendar_week icon gets the stronger secondary colour for labels, while all other
        // icons use tertiary.
        Text(
            field.label,
            style = RsType.caption.copy(fontWeight = FontWeight.SemiBold),
            color = if (icon == "calendar_week") colors.textSecondary else colors.textTertiary,
        )
        when (field.type) {
            // Both text branches fall back to "" defensively, though isEmpty has already dropped
            // null text.
            FieldType.Text ->
                Text(value.text ?: "", style = RsType.headline, color = colors.text)
            FieldType.Paragraph ->
                Text(value.text ?: "", style = RsType.body, color = colors.text)
            FieldType.Bullets -> value.items.forEach { item ->
                Row(verticalAlignment = Alignment.Top) {
                    // The 8dp top padding lowers the 5dp dot to sit beside the first line of the
                    // item, not the top of the row.
                    Box(Modifier.padding(top = 8.dp).size(5.dp).clip(CircleShape).background(ink))
                    Spacer(Modifier.width(10.dp))
                    Text(item, style = RsType.body, color = colors.text)
                }
            }
            // Tags wrap onto new lines with 6dp gaps in both directions.
            FieldType.Tags -> FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each tag is a pill with its text in full ink over the same ink at 12% alpha.
                value.items.forEach { tag ->
                    Text(
                        tag, style = RsType.subhead, color = ink,
                        modifier = Modifier.clip(CircleShape).background(ink.copy(alpha = 0.12f))
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                    )
                }
            }
            FieldType.Checklist -> value.items.forEachIndexed { i, item ->
                val done = value.checked.getOrNull(i) == true
                Row(verticalAlignment = Alignment.Top) {
                    Box(
                        modifier = Modifier.padding(top = 2.dp).size(16.dp).clip(RoundedCornerShape(5.dp))
                            .background(if (done) ink else colors.separator),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A done box is filled with ink and shows a white tick; an open box places
                        // a 12dp card-coloured square inside the 16dp separator square, leaving a
                        // 2dp border.
                        if (done) Text("✓", style = RsType.caption, color = Color.White)
                        else Box(Modifier.size(12.dp).clip(RoundedCornerShape(4.dp)).background(colors.card))
                    }
                    Spacer(Modifier.width(10.dp))
                    // Done items are dimmed to the tertiary colour.
                    Text(item, style = RsType.body, color = if (done) colors.textTertiary else colors.text)
                }
            }
            // A quote is clickable only when a handler was passed and the quote has a lineId;
            // otherwise the row is static.
            FieldType.Quotes -> value.quotes.forEach { q ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(colors.background)
                        .then(if (onQuote != null && q.lineId != null) Modifier.springClick { onQuote(q) } else Modifier)
                        .padding(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A 3dp accent bar runs down the left side of each quote.
                    Box(
                        Modifier.width(3.dp).height(36.dp).clip(CircleShape)
                            .background(ink.copy(alpha = 0.6f)),
                    )
                    Spacer(Modifier.width(10.dp))
                    Column {
                        // The speaker line uses clock, so it shows only the local HH:mm, without a
                        // date.
                        Text(
                            "${q.speaker} · ${clock(q.at)}", style = RsType.caption, color = colors.textTertiary,
                        )
                        Text("“${q.text}”", style = RsType.subhead, color = colors.text)
                    }
                }
            }
            // Whole numbers without decimals, others with one decimal place.
            FieldType.Number -> Row(
                verticalAlignment = Alignment.Bottom,
            ) {
                // Safe only because SkillCardBody drops null numbers through isEmpty first;
                // calling FieldBlock directly with a null number would throw here.
                val n = value.number!!
                // Whole values print without decimals (12.0 → "12"), and others round to one place
                // (2.75 → "2.8") using the default locale's decimal separator.
                Text(
                    text = if (n % 1.0 == 0.0) n.toLong().toString() else "%.1f".format(n),
                    style = RsType.number,
                    color = colors.text,
                )
                // An optional unit follows in smaller type; since the Row aligns to the bottom,
                // the 4dp padding raises it to sit nearer the number's baseline.
                value.unit?.let {
                    Text(" $it", style = RsType.subhead, color = colors.textSecondary,
                        modifier = Modifier.padding(bottom = 4.dp))
                }
            }
            FieldType.Rating -> Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // Segment i is filled when i ≤ rating, so a rating of 3 fills three and leaves two
                // grey; null counts as 0, values above 5 fill all five, and 0 or less fills none.
                for (i in 1..5) {
                    // Five-segment rating bar.
                    Box(
                        modifier = Modifier.size(width = 22.dp, height = 6.dp).clip(CircleShape)
                            .background(if (i <= (value.rating ?: 0)) ink else colors.separator),
                    )
                }
            }
        }
    }
}
