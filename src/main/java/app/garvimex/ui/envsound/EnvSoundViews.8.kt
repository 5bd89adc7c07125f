package app.garvimex.ui.envsound

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import app.garvimex.envsound.EnvTag

/**
 * Draws the icon for tag in a square of size side centred on center. Every coordinate below is a
 * fraction of side, measured from the square's top-left corner with y growing downward. For side
 * 48 at center (24, 24), at(0.5f, 0.1f) gives (24, 4.8).
 */
fun DrawScope.drawEnvIcon(tag: EnvTag, color: Color, center: Offset, side: Float) {
    val x = center.x - side / 2
    val y = center.y - side / 2
    fun at(fx: Float, fy: Float) = Offset(x + fx * side, y + fy * side)
    fun sz(w: Float, h: Float) = Size(w * side, h * side)
    // The stroke is centred on the outline, so half its width (0.055 side) spills outward.
    // Outlines placed at 0.04 therefore reach slightly past the square's edge.
    val stroke = Stroke(width = side * 0.11f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // Builds an open polyline: the first point is a move and each later point adds a line. The
    // path is never closed.
    fun path(vararg pts: Pair<Float, Float>) = Path().apply {
        pts.forEachIndexed { i, (fx, fy) ->
            val p = at(fx, fy)
            if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y)
        }
    }
    // Like the coordinates, r is a fraction of side, not a pixel radius.
    fun dot(fx: Float, fy: Float, r: Float) = drawCircle(color, r * side, at(fx, fy))
    when (tag) {
        EnvTag.OFFICE -> {
            // note head with stem and flag
            drawOval(color, topLeft = at(0.14f, 0.62f), size = sz(0.36f, 0.28f))
            drawPath(path(0.47f to 0.74f, 0.47f to 0.10f, 0.80f to 0.30f), color, style = stroke)
        }
        EnvTag.CAFE -> {
            // keyboard: frame, row of keys and space bar
            drawRoundRect(
                color, topLeft = at(0.04f, 0.22f), size = sz(0.92f, 0.56f),
                cornerRadius = CornerRadius(side * 0.12f), style = stroke,
            )
            listOf(0.26f, 0.42f, 0.58f, 0.74f).forEach { fx -> dot(fx, 0.41f, r = 0.05f) }
            drawLine(color, at(0.30f, 0.60f), at(0.70f, 0.60f), strokeWidth = 0.11f * side, cap = StrokeCap.Round)
        }
        EnvTag.OUTDOOR -> {
            // umbrella: canopy, rim, shaft and handle
            drawArc(color, 180f, 180f, useCenter = false, topLeft = at(0.06f, 0.12f), size = sz(0.88f, 0.76f), style = stroke)
            drawLine(color, at(0.06f, 0.50f), at(0.94f, 0.50f), strokeWidth = 0.11f * side, cap = StrokeCap.Round)
            drawLine(color, at(0.50f, 0.50f), at(0.50f, 0.82f), strokeWidth = 0.11f * side, cap = StrokeCap.Round)
            // Starting at 0 traces the lower half, which forms a hook under the shaft.
            drawArc(color, 0f, 180f, useCenter = false, topLeft = at(0.32f, 0.72f), size = sz(0.18f, 0.20f), style = stroke)
        }
        EnvTag.HOME -> {
            // paw: pad and four toes
            drawOval(color, topLeft = at(0.27f, 0.50f), size = sz(0.46f, 0.38f))
            dot(0.20f, 0.40f, 0.10f); dot(0.40f, 0.22f, 0.10f)
            dot(0.60f, 0.22f, 0.10f); dot(0.80f, 0.40f, 0.10f)
        }
        EnvTag.GYM -> {
            // drop outline
            val head = Path().apply {
                val top = at(0.50f, 0.08f)
                moveTo(top.x, top.y)
                // Four cubic segments run clockwise from the top point back to it. close() then
                // makes the tip a stroke join rather than two caps.
                cubicTo(at(0.62f, 0.26f).x, at(0.62f, 0.26f).y, at(0.80f, 0.44f).x, at(0.80f, 0.44f).y, at(0.80f, 0.62f).x, at(0.80f, 0.62f).y)
                cubicTo(at(0.80f, 0.80f).x, at(0.80f, 0.80f).y, at(0.66f, 0.92f).x, at(0.66f, 0.92f).y, at(0.50f, 0.92f).x, at(0.50f, 0.92f).y)
                cubicTo(at(0.34f, 0.92f).x, at(0.34f, 0.92f).y, at(0.20f, 0.80f).x, at(0.20f, 0.80f).y, at(0.20f, 0.62f).x, at(0.20f, 0.62f).y)
                cubicTo(at(0.20f, 0.44f).x, at(0.20f, 0.44f).y, at(0.38f, 0.26f).x, at(0.38f, 0.26f).y, top.x, top.y)
                close()
            }
            drawPath(head, color, style = stroke)
        }
        EnvTag.QUIET -> {
            // ring with centre dot on a stand
            val center = at(0.50f, 0.42f)
            drawCircle(color, radius = side * 0.30f, center = center, style = stroke)
            dot(0.50f, 0.42f, 0.07f)
            drawPath(path(0.50f to 0.72f, 0.50f to 0.90f), color, style = stroke)
            drawPath(path(0.28f to 0.90f, 0.72f to 0.90f), color, style = stroke)
        }
        EnvTag.CHILDREN -> {
            // two footprints
            drawOval(color, topLeft = at(0.12f, 0.36f), size = sz(0.28f, 0.50f))
            drawOval(color, topLeft = at(0.60f, 0.10f), size = sz(0.28f, 0.50f))
        }
        EnvTag.TRAVEL -> {
            // clock face with hands
            val center = at(0.50f, 0.56f)
            drawCircle(color, radius = side * 0.32f, center = center, style = stroke)
            drawPath(path(0.50f to 0.38f, 0.50f to 0.56f, 0.64f to 0.64f), color, style = stroke)
            // short strokes above the face
            drawPath(path(0.12f to 0.26f, 0.28f to 0.12f), color, style = stroke)
            drawPath(path(0.72f to 0.12f, 0.88f to 0.26f), color, style = stroke)
        }
        EnvTag.BEDTIME -> {
            // body, roof and two wheels
            drawRoundRect(
                color, topLeft = at(0.04f, 0.46f), size = sz(0.92f, 0.28f),
                cornerRadius = CornerRadius(side * 0.08f), style = stroke,
            )
            drawPath(path(0.22f to 0.46f, 0.34f to 0.24f, 0.66f to 0.24f, 0.78f to 0.46f), color, style = stroke)
            dot(0.28f, 0.78f, 0.10f); dot(0.72f, 0.78f, 0.10f)
        }
    }
}
