package app.garvimex.ui.today

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs

@Composable
private fun FoldButton(collapsed: Boolean) {
    val c = Rs.colors
    // Collapsed leaves the chevron pointing down; expanded turns it 180° to point up.
    val rot by
            animateFloatAsState(
                    targetValue = if (collapsed) 0f else 180f,
                    animationSpec =
                            spring(
                                    dampingRatio = 0.6f,
                                    stiffness = 400f
                            ),
                    label = "fold"
            )

    Box(
            modifier = Modifier.size(24.dp).clip(CircleShape).background(c.accentSoft),
            contentAlignment = Alignment.Center
    ) {
        // Downward chevron, rotated by the fold animation
        Canvas(modifier = Modifier.size(10.dp).graphicsLayer { rotationZ = rot }) {
            val w = size.width
            val h = size.height

            val path =
                    Path().apply {
                        moveTo(0.15f * w, 0.35f * h)
                        lineTo(0.5f * w, 0.7f * h)
                        lineTo(0.85f * w, 0.35f * h)
                    }

            drawPath(
                    path = path,
                    color = c.accent,
                    style =
                            Stroke(
                                    width = 1.8f.dp.toPx(),
                                    cap = StrokeCap.Round,
                                    join = StrokeJoin.Round
                            )
            )
        }
    }
}

@Composable
private fun MiniBars(rhythm: DayRhythm, modifier: Modifier) {
    val c = Rs.colors
    val data = (0..23).map { h -> rhythm.speechByHour[h] }
    // Floored at 1 so the ratio below never divides by zero on a silent day.
    val maxVal = (data.maxOrNull() ?: 1).coerceAtLeast(1)
    // Ties go to the earliest busiest hour, and an all-zero day highlights hour 0; data always has
    // 24 entries, so max() cannot throw.
    val activeHour = data.indexOf(data.max())

    Canvas(modifier = modifier) {
        val gap = 1.dp.toPx()
        // 24 bars and 23 gaps fill the width exactly: 240px wide with 2px gaps gives (240 - 46) /
        // 24 ≈ 8.08px per bar.
        val barW = (size.width - gap * 23) / 24

        data.forEachIndexed { h, v ->
            val ratio = v.toFloat() / maxVal

            // Silent hours get an 8% stub, while any speech gets at least 15%, so a quiet hour
            // stays visibly distinct: with maxVal 40, v = 2 gives ratio 0.05, drawn at 15%.
            val barH =
                    if (v == 0) size.height * 0.08f else size.height * ratio.coerceIn(0.15f, 1f)

            // The busiest hour is drawn at full strength, the rest faded
            val barColor = if (h == activeHour) c.accent else c.accent.copy(alpha = 0.35f)
            val x = h * (barW + gap)
            val y = size.height - barH

            drawRoundRect(
                    color = barColor,
                    topLeft = Offset(x, y),
                    size = Size(barW, barH),
                    cornerRadius = CornerRadius(barW / 2, barW / 2)
            )
        }
    }
}
