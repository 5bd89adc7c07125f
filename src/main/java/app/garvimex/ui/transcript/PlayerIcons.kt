package app.garvimex.ui.transcript

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.springClick

/**
 * The accent play/pause circle. A filled accent disc with a white glyph; on a quick ease only the
 * glyph swaps (a small scale-in (pop), never a morph), and the disc springs to 0.86 while
 * pressed. In the light palette it gains a soft accent-tinted shadow; the dark
 * palette has none.
 */
@Composable
internal fun PlayCircle(size: Dp, playing: Boolean, onClick: () -> Unit) {
    val colors = Rs.colors
    // This source is shared with clickable so the pressed state can be read. indication = null
    // removes the default ripple.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The press scale is applied to the Box with the accent background, so the whole disc springs.
    val scale by animateFloatAsState(if (pressed) 0.86f else 1f, label = "press")

    Box(
        modifier = Modifier
            .size(size)
            .scale(scale)
            .shadow(
                elevation = if (colors.isDark) 0.dp else 6.dp,
                shape = CircleShape,
                ambientColor = colors.accent,
                spotColor = colors.accent,
            )
            .clip(CircleShape)
            .background(colors.accent)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Animate only the glyph: a small 0.7 -> 1 scale-in with no exit, so no cross-fade ghost.
        AnimatedContent(
            targetState = playing,
            transitionSpec = {
                scaleIn(initialScale = 0.7f, animationSpec = tween(120)) togetherWith ExitTransition.None
            },
            label = "playIcon",
        ) { isPlaying ->
            Canvas(Modifier.size(size * 0.36f)) {
                // Inside this lambda, plain `size` would resolve to the Dp parameter of
                // PlayCircle, so the canvas size must be read as `this.size`.
                val w = this.size.width
                val h = this.size.height
                if (isPlaying) {
                    // Two rounded bars: the left starts at 0.12, the right ends at 0.88.
                    val barW = w * 0.30f
                    // The corner radius is barW / 2.5 = 0.12w. For w = 36px, barW = 10.8px and the
                    // radius is 4.32px. The bars span 0.12–0.42 and 0.58–0.88, leaving a 0.16w
                    // gap.
                    val radius = CornerRadius(barW / 2.5f)
                    drawRoundRect(
                        color = Color.White,
                        topLeft = Offset(w * 0.12f, 0f),
                        size = Size(barW, h),
                        cornerRadius = radius,
                    )
                    drawRoundRect(
                        color = Color.White,
                        topLeft = Offset(w * 0.88f - barW, 0f),
                        size = Size(barW, h),
                        cornerRadius = radius,
                    )
                } else {
                    // Round-joined triangle: left x 0.20 -> 1.00, vertical 0 -> h.
                    val path = Path().apply {
                        // The stroke drawn below adds 0.06w (half its width) outside every edge,
                        // so the rounded tip at x = w reaches past the canvas bounds.
                        moveTo(w * 0.20f, 0f)
                        lineTo(w * 1.00f, h / 2f)
                        lineTo(w * 0.20f, h)
                        close()
                    }
                    // Round joins: fill, then stroke in the same color to round the corners.
                    drawPath(path, color = Color.White, style = Fill)
                    drawPath(
                        path,
                        color = Color.White,
                        style = Stroke(width = w * 0.12f, join = StrokeJoin.Round),
                    )
                }
            }
        }
    }
}

/** A small filled circle button around an [icon]. */
@Composable
internal fun IconCircle(bg: Color, onClick: () -> Unit, icon: @Composable () -> Unit) {
    // The size is fixed at 32dp whatever the icon's own size.
    Box(
        Modifier
            .size(32.dp)
            .clip(CircleShape)
            .background(bg)
            .springClick(onClick),
        contentAlignment = Alignment.Center,
    ) { icon() }
}

/** A "skip to next" glyph (play triangle + end bar), drawn in [color]. */
@Composable
internal fun NextIcon(color: Color, modifier: Modifier = Modifier) {
    // A size set in the caller's modifier comes earlier in the chain, so it constrains and
    // overrides this 12dp.
    Canvas(modifier.size(12.dp)) {
        val w = size.width
        val h = size.height
        val play = Path().apply {
            moveTo(0f, h * 0.10f)
            lineTo(w * 0.70f, h * 0.50f)
            lineTo(0f, h * 0.90f)
            close()
        }
        drawPath(play, color)
        // Stroking the filled path in the same color with round joins rounds the triangle's
        // corners. The outline grows by 0.05w on each side.
        drawPath(play, color, style = Stroke(w * 0.10f, join = StrokeJoin.Round))
        drawRoundRect(
            color = color,
            topLeft = Offset(w * 0.80f, h * 0.10f),
            size = Size(w * 0.18f, h * 0.80f),
            cornerRadius = CornerRadius(w * 0.09f),
        )
    }
}

/** The close "x" glyph. */
@Composable
internal fun CloseIcon(color: Color) {
    Canvas(Modifier.size(10.dp)) {
        // The stroke width is given in dp, so line thickness stays the same across densities. The
        // round caps extend 0.9dp past the 10dp box at each corner.
        val sw = 1.8.dp.toPx()
        // Two crossing diagonals.
        drawLine(color, Offset(0f, 0f), Offset(size.width, size.height), sw, StrokeCap.Round)
        drawLine(color, Offset(size.width, 0f), Offset(0f, size.height), sw, StrokeCap.Round)
    }
}

/**
 * A 40dp circle with a partial ring and an arrowhead, mirrored when [back], and a centered "15"
 * label. Soft accent surface (accentSoft at 0.6 alpha).
 */
@Composable
internal fun SkipCircle(back: Boolean, onClick: () -> Unit) {
    val colors = Rs.colors
    Box(
        Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(colors.accentSoft.copy(alpha = 0.6f))
            .springClick(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(24.dp)) {
            val sw = 1.6.dp.toPx()
            // The pad is 1.5 stroke widths, which keeps the stroke's half-width and round caps
            // inside the canvas. At 2x density, sw = 3.2px and pad = 4.8px, so a 48px canvas gives
            // a 38.4px arc box.
            val pad = sw * 1.5f
            val rect = Rect(pad, pad, size.width - pad, size.height - pad)
            val accent = colors.accent
            // Angles are in degrees, clockwise from 3 o'clock. Forward runs from -60°
            // counterclockwise to 0°, leaving a 60° gap at the upper right that its arrowhead points
            // into. Back starts at -120° and sweeps clockwise to 180°, the mirror image.
            drawArc(
                color = accent,
                startAngle = if (back) -120f else -60f,
                sweepAngle = if (back) 300f else -300f,
                useCenter = false,
                topLeft = rect.topLeft,
                size = rect.size,
                style = Stroke(sw, cap = StrokeCap.Round),
            )
            // Arrowhead at the arc's leading end.
            val cx = rect.center
            val ax = if (back) cx.x - (rect.right - rect.left) * 0.25f else cx.x + (rect.right - rect.left) * 0.25f
            val ay = rect.top + (rect.bottom - rect.top) * 0.07f
            val head = size.width * 0.16f
            // Both prongs share the point (ax, ay). For back they extend to the right, otherwise
            // to the left. With a 48px canvas, head = 7.68px and the prongs spread ±5.4px
            // vertically.
            val tip = if (back) 1f else -1f
            drawLine(accent, Offset(ax, ay), Offset(ax + tip * head, ay - head * 0.7f), sw, StrokeCap.Round)
            drawLine(accent, Offset(ax, ay), Offset(ax + tip * head, ay + head * 0.7f), sw, StrokeCap.Round)
        }
        // The label is declared after the Canvas, so it draws on top of the ring and is centred by
        // the Box.
        Text("15", color = colors.accent, style = RsType.caption.copy(fontSize = 9.sp, fontWeight = FontWeight.SemiBold))
    }
}

/** A chevron-down glyph (a stroked "v"). */
@Composable
internal fun ChevronDownIcon(color: Color) {
    Canvas(Modifier.size(12.dp)) {
        val sw = 1.8.dp.toPx()
        // The path is left open so only the two arms are stroked, with no closing edge across the
        // top.
        val path = Path().apply {
            moveTo(size.width * 0.12f, size.height * 0.32f)
            lineTo(size.width * 0.50f, size.height * 0.70f)
            lineTo(size.width * 0.88f, size.height * 0.32f)
        }
        drawPath(path, color, style = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/** An up-arrow glyph: a stem with an open arrowhead. */
@Composable
internal fun ArrowUpIcon(color: Color) {
    Canvas(Modifier.size(16.dp)) {
        val sw = 2.dp.toPx()
        // The stem stops at 0.14h, just below the 0.12h tip, so its round cap sits under the
        // arrowhead's join.
        drawLine(color, Offset(size.width / 2f, size.height * 0.88f), Offset(size.width / 2f, size.height * 0.14f), sw, StrokeCap.Round)
        val path = Path().apply {
            moveTo(size.width * 0.18f, size.height * 0.46f)
            lineTo(size.width / 2f, size.height * 0.12f)
            lineTo(size.width * 0.82f, size.height * 0.46f)
        }
        drawPath(path, color, style = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}
