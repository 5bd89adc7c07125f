package app.garvimex.ui.verify

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import kotlinx.coroutines.flow.first
import kotlin.math.pow

/** Matte card with a soft floating shadow and continuous corners. */
@Composable
fun RsCard(
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(18.dp),
    color: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = Rs.colors
    // Light mode: a soft floating drop shadow. Dark mode: no shadow.
    val elevation = if (c.isDark) 0.dp else 10.dp
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(elevation, RoundedCornerShape(22.dp), clip = false, ambientColor = c.shadow, spotColor = c.shadow)
            .clip(RoundedCornerShape(22.dp))
            .background(color ?: c.card)
            .padding(padding),
        content = content,
    )
}

/**
 * Universal pressable modifier — tiny scale-down on press, springback on release.
 */
@Composable
fun Modifier.springClick(onClick: () -> Unit): Modifier {
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.96f else 1f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
        label = "press",
    )
    // Scale comes before clickable, so the whole pressed area shrinks. With indication = null,
    // this scale is the only press feedback.
    return this
        .scale(scale)
        .clickable(interactionSource = source, indication = null, onClick = onClick)
}

@Composable
fun Pill(text: String, filled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val c = Rs.colors
    Box(
        modifier = modifier
            .springClick(onClick)
            .clip(CircleShape)
            .background(if (filled) c.accent else c.accentSoft)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (filled) Color.White else c.accent, style = RsType.subhead)
    }
}

@Composable
fun Dot(color: Color, size: Dp = 8.dp) {
    Box(Modifier.size(size).clip(CircleShape).background(color))
}

/**
 * A single horizontal waveform. Bars capture the input level at a fixed scroll speed and
 * scroll left under the playhead — recording appends at the right edge. Height tracks true
 * loudness (dB), so everyday speech reads low and real peaks clip tall.
 */
@Composable
fun BreathingWave(
    level: Float,
    active: Boolean,
    recording: Boolean,
    modifier: Modifier = Modifier,
    tint: Color? = null,
) {
    val c = Rs.colors

    // Once recording stops, silent bars keep scrolling in for 2s, then the frame loop
    // parks until recording resumes. Bars advance at a fixed step.
    val bars = 44
    val stepMs = 60L   // ~2.6s of history across the width
    val history = remember { FloatArray(bars) }   // normalized 0..1, ring buffer starting at head
    var head by remember { androidx.compose.runtime.mutableIntStateOf(0) }
    var lastPush by remember { androidx.compose.runtime.mutableLongStateOf(0L) }
    var frameTime by remember { androidx.compose.runtime.mutableLongStateOf(0L) }

    // Read live input from inside the frame loop, never from a composition frame.
    val currentLevel by androidx.compose.runtime.rememberUpdatedState(level)
    val currentRecording by androidx.compose.runtime.rememberUpdatedState(recording)

    LaunchedEffect(Unit) {
        while (true) {
            // first { it } returns at once if recording is already true; otherwise it suspends
            // without running frames.
            androidx.compose.runtime.snapshotFlow { currentRecording }
                .first { it }
            // Forces a push on the first frame after recording starts, instead of waiting out a
            // stale gap.
            lastPush = 0L
            var holdUntil = Long.MAX_VALUE
            // The frame lambda's result decides whether the loop continues; it ends once the 2s
            // hold passes, and the outer loop then waits for recording again.
            while (androidx.compose.runtime.withFrameMillis { now ->
                frameTime = now
                // The 2s deadline is set only on the first frame after recording stops. Resuming
                // before it expires cancels it.
                if (currentRecording) holdUntil = Long.MAX_VALUE
                else if (holdUntil == Long.MAX_VALUE) holdUntil = now + 2_000
                if (now - lastPush >= stepMs) {
                    // After recording stops, silent bars keep entering, so the visible history
                    // drains to the floor.
                    history[head] = if (currentRecording) loudness(currentLevel) else 0f
                    // Writing at head overwrites the oldest bar; after the increment, head points
                    // at the new oldest.
                    head = (head + 1) % bars
                    lastPush = now
                }
                now < holdUntil
            }) Unit
        }
    }

    val baseColor by animateColorAsState(
        targetValue = if (recording) tint ?: c.accent
        else if (active) (tint ?: c.accent).copy(alpha = 0.75f)
        else tint?.copy(alpha = 0.5f) ?: c.textTertiary,
        label = "waveColor",
    )

    Canvas(modifier) {
        // Advance toward the next step every frame: bars slide smoothly instead of flicking.
        val phase = ((frameTime - lastPush).toFloat() / stepMs).coerceIn(0f, 1f)
        // Dividing by bars − 1 puts bar 0 at x = 0 and the last bar at the right edge when phase
        // is 0.
        val step = size.width / (bars - 1)
        val barW = step * 0.46f
        val maxH = size.height
        for (i in 0 until bars) {
            val v = history[(head + i) % bars]   // i == 0 is the oldest
            val rawX = (i - phase) * step        // the whole history marches left
            // Skips bars that have slid fully past the left edge.
            if (rawX < -barW) continue
            // fade near both edges
            val edge = (minOf(rawX, size.width - rawX) / (step * 4f)).coerceIn(0.15f, 1f)
            // The 6% floor keeps silence visible. Never shorter than barW, so the rounded ends
            // still form a full pill.
            val height = (maxH * (0.06f + v * 0.94f)).coerceAtLeast(barW)
            drawRoundRect(
                color = baseColor.copy(alpha = baseColor.alpha * (0.35f + 0.65f * edge)),
                topLeft = Offset(rawX - barW / 2f, (maxH - height) / 2f),
                size = Size(barW, height),
                cornerRadius = CornerRadius(barW / 2f),
            )
        }
    }
}

/** Input level → bar height, normalized to a FIXED floor (not the track's own
 *  loudest moment): quiet passages stay quiet, peaks still reach full height. */
private fun loudness(level: Float): Float {
    // Guards log10, which would give −∞ at zero and NaN below it.
    if (level <= 0f) return 0f
    val db = 20f * kotlin.math.log10(level) // ~0 at full scale, negative below
    // Clamped so level 1 gives 0 dB → 1.0 and 0.001 gives −60 dB → 0; level 0.1 gives −20 dB →
    // 0.667^1.4 ≈ 0.57. Levels above 1 clamp to full height.
    return ((db + 60f) / 60f).coerceIn(0f, 1f).let { it.pow(1.4f) }
}

/** Section header + grouped content. */
@Composable
fun Section(
    title: String,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Column(modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, style = RsType.section, color = Rs.colors.textSecondary, modifier = Modifier.weight(1f))
            trailing?.invoke()
        }
        content()
    }
}
