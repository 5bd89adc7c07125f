/*
 * Draws a round bell toggle for the strong-reminder setting. Background and icon colours animate
 * from `on`. An effect swings the bell whenever `on` becomes true after the first composition. A
 * click passes the flipped value to `onChange` and shows a toast that names the new mode.
 */
package app.garvimex.ui.items

import android.widget.Toast
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.verify.springClick

/**
 * 强提醒开关：开启时铃铛填充并点亮、背景变为浅强调色，点击切换并弹出提示。
 */
@Composable
fun BellButton(on: Boolean, onChange: (Boolean) -> Unit) {
    val c = Rs.colors
    val ctx = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val bg by animateColorAsState(
        if (on) c.accentSoft else Color.Transparent,
        spring(stiffness = Spring.StiffnessMediumLow), label = "bellBg"
    )
    val tint by animateColorAsState(if (on) c.accent else c.textTertiary, label = "bellTint")

    // 开启时铃铛左右摆动后回正；首次组合时不摆动
    val wiggle = remember { Animatable(0f) }
    // This is a plain array, not Compose state, so clearing the flag does not cause a
    // recomposition.
    val wigglePrimed = remember { booleanArrayOf(true) }
    LaunchedEffect(on) {
        // The effect also runs on the first composition with the starting value, so this flag uses
        // up that run and an already-on bell does not swing.
        if (wigglePrimed[0]) { wigglePrimed[0] = false; return@LaunchedEffect }
        if (!on) return@LaunchedEffect
        // Each `animateTo` suspends until its spring settles, so the angles play in order: 18°
        // left, 14° right, then smaller swings back to 0.
        for (v in listOf(-18f, 14f, -9f, 5f, 0f)) {
            wiggle.animateTo(v, spring(dampingRatio = 0.5f, stiffness = 900f))
        }
    }

    Box(
        Modifier.size(34.dp).clip(CircleShape).background(bg).springClick {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            // The toast below reads the `on` captured in this composition, so `!on` there is the
            // newly chosen state.
            onChange(!on)
            Toast.makeText(
                ctx,
                if (!on) "已设为强提醒：到点响铃震动，直到你回应"
                else "已改为普通提醒",
                Toast.LENGTH_SHORT
            ).show()
        },
        contentAlignment = Alignment.Center
    ) {
        // The Canvas rotates about its centre by the current wiggle angle in degrees.
        Canvas(Modifier.size(18.dp).rotate(wiggle.value)) {
            val w = size.width
            // Stroke width is 10% of the icon width, about 1.8dp at 18dp.
            val stroke = w * 0.1f
            val lw = Stroke(stroke, join = StrokeJoin.Round)
            // The dome's top sits at y = stroke, leaving room above it for the stem.
            val bell = Path().apply {
                moveTo(w * 0.5f, stroke)
                cubicTo(w * 0.24f, stroke, w * 0.2f, w * 0.34f, w * 0.2f, w * 0.52f)
                lineTo(w * 0.2f, w * 0.64f)
                lineTo(stroke, w * 0.76f)
                lineTo(w * 0.9f, w * 0.76f)
                lineTo(w * 0.8f, w * 0.64f)
                lineTo(w * 0.8f, w * 0.52f)
                cubicTo(w * 0.8f, w * 0.34f, w * 0.76f, stroke, w * 0.5f, stroke)
                close()
            }
            // When on, the bell is filled; when off, it is outlined.
            drawPath(bell, tint, style = if (on) Fill else lw)
            drawLine(tint, Offset(w * 0.5f, w * 0.02f), Offset(w * 0.5f, stroke), stroke, StrokeCap.Round)
            // This dot is the clapper, drawn below the rim at 0.76w.
            drawCircle(tint, radius = w * 0.09f, center = Offset(w * 0.5f, w * 0.88f))
        }
    }
}
