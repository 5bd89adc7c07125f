/*
 * Renders the class-mode controls and the status line that describes them. ClassModePicker shows a
 * stop button wired to speed.stopClassMode while class mode is on. While it is off, the picker
 * keeps the chosen minutes and the unlimited flag as remembered local state, feeds them to
 * StepSlider and the readout, and hands them to speed.startClassMode only when start is tapped.
 * StepSlider turns taps and drags into a 15-minute step and reports it through onChange, so the
 * picker owns the value. durationText formats minutes for both the readout and classModeLine,
 * which builds its text from the ClassModeState and a caller-supplied time in milliseconds.
 */
package app.garvimex.ui.transcript

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garvimex.transcribe.AsrSpeedSettings
import app.garvimex.transcribe.ClassModeState
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.formatClock
import app.garvimex.ui.verify.springClick
import java.time.LocalTime

// A 15–240 minute duration picker with an "unlimited" toggle and a live end-time readout.

private const val MAX = 240
/**
 * Slider values are multiples of STEP from STEP to MAX, giving 16 positions over a 225-minute
 * span; the snap, knob and tick math all divide by MAX - STEP.
 */
private const val STEP = 15

/**
 * The class-mode start/stop UI. When class mode is off, shows the duration picker + "start";
 * when on, shows the "stop" button. The service receives a fixed duration or the
 * unlimited-run command only when start is tapped.
 */
@Composable
fun ClassModePicker(
    state: ClassModeState,
    speed: AsrSpeedSettings,
    onStarted: () -> Unit = {},
) {
    val colors = Rs.colors
    if (state.enabled) {
        Box(
            Modifier
                .fillMaxWidth()
                .clip(CircleShape)
                .background(colors.accent.copy(alpha = 0.12f))
                .springClick { speed.stopClassMode() }
                .padding(vertical = 11.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text("结束课堂模式", color = colors.accent, style = RsType.subhead.copy(fontWeight = FontWeight.Medium))
        }
        // Returning here leaves the remembered minutes and unlimited state out of composition
        // while class mode runs, so they start again at 120 and off once it is turned off.
        return
    }

    // The default of 120 minutes sits on the second anchor tick.
    var minutes by remember { mutableIntStateOf(120) }
    var unlimited by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Readout
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                if (unlimited) "不限时" else durationText(minutes),
                modifier = Modifier.weight(1f),
                color = if (unlimited) colors.textSecondary else colors.text,
                style = RsType.title.copy(fontFeatureSettings = "tnum"),
            )
            Text(
                if (unlimited) "手动结束" else "到 ${endClock(minutes)} 结束",
                modifier = Modifier.padding(bottom = 3.dp),
                color = colors.textTertiary,
                style = RsType.caption.copy(fontFeatureSettings = "tnum"),
            )
        }

        // The slider still takes taps and drags when unlimited is on, since enabled only changes
        // its colours; any change made there sets a fixed duration and clears unlimited.
        StepSlider(value = minutes, enabled = !unlimited, onChange = { minutes = it; unlimited = false })

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The unlimited chip's background fades between the soft accent and the plain
            // background as the flag toggles.
            val chipBg by animateColorAsState(
                if (unlimited) colors.accentSoft else colors.background, label = "unlimited",
            )
            Text(
                "不限时",
                modifier = Modifier
                    .clip(CircleShape)
                    .background(chipBg)
                    .springClick { unlimited = !unlimited }
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                color = if (unlimited) colors.accent else colors.textSecondary,
                style = RsType.subhead.copy(fontWeight = FontWeight.Medium),
            )
            Box(
                Modifier
                    .weight(1f)
                    .clip(CircleShape)
                    .background(colors.accent)
                    .springClick {
                        // A null duration selects the unlimited run; otherwise the current slider
                        // minutes are sent, and onStarted runs after that call on the same tap.
                        speed.startClassMode(if (unlimited) null else minutes)
                        onStarted()
                    }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("开始课堂模式", color = Color.White, style = RsType.subhead.copy(fontWeight = FontWeight.Medium))
            }
        }
    }
}

/**
 * A stepped slider: a track + knob + four tick marks (the anchors) with haptic ticks as the
 * value passes a multiple of 60 or an endpoint.
 */
@Composable
private fun StepSlider(value: Int, enabled: Boolean, onChange: (Int) -> Unit) {
    val colors = Rs.colors
    val haptics = LocalHapticFeedback.current
    val density = LocalDensity.current
    // The gesture blocks below are keyed only on trackPx, so they keep the setStep from the
    // composition that started them; reading value and onChange through these updated states lets
    // that older closure see the current ones.
    val latestValue by rememberUpdatedState(value)
    val latestOnChange by rememberUpdatedState(onChange)

    BoxWithConstraints(Modifier.fillMaxWidth().height(32.dp)) {
        val thumb = 26.dp
        // The knob centre can move only between points half a thumb from each edge, so the usable
        // track is the full width minus one thumb.
        val trackW = maxWidth - thumb
        val trackPx = with(density) { trackW.toPx() }
        val half = thumb / 2

        fun setStep(i: Int) {
            // Repeated snaps to the same step during a drag are dropped, so neither haptics nor
            // onChange fire for them.
            if (i == latestValue) return
            // Haptic tick when crossing an hour boundary or landing on either end.
            if (i / 60 != latestValue / 60 || i == STEP || i == MAX) {
                // Example: going from 45 to 60 changes the hour bucket from 0 to 1 and ticks,
                // while 60 to 75 stays in bucket 1 and does not.
                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
            latestOnChange(i)
        }

        fun snap(x: Float): Int {
            // Subtracting half the thumb maps x onto the track of knob centres, and the clamp pins
            // touches beyond either end to the endpoints.
            val frac = ((x - with(density) { thumb.toPx() } / 2) / trackPx).coerceIn(0f, 1f)
            // The fraction is scaled to 15 intervals and rounded to the nearest one: a fraction of
            // 0.5 rounds 7.5 to 8, giving 8 * 15 + 15 = 135 minutes, while 0 gives 15 and 1 gives
            // 240.
            val raw = (frac * (MAX - STEP) / STEP).let { Math.round(it) } * STEP + STEP
            return raw.coerceIn(STEP, MAX)
        }

        // The knob offset is the value's share of the range times the track width, so 120 gives
        // 105/225, about 0.47 of trackW; the stiff spring lets the knob follow drags closely while
        // still easing between snaps.
        val knobDp by animateDpAsState(
            trackW * ((value - STEP).toFloat() / (MAX - STEP)), spring(0.8f, 10000f), label = "knob",
        )
        val activeColor = if (enabled) colors.accent else colors.separator
        // Both gesture detectors restart when trackPx changes, so snap always divides by the
        // current track width.
        Box(
            Modifier
                .fillMaxWidth()
                .height(32.dp)
                .pointerInput(trackPx) { detectTapGestures { setStep(snap(it.x)) } }
                .pointerInput(trackPx) {
                    // Consuming each drag change keeps parent layouts from also acting on the
                    // horizontal movement.
                    detectHorizontalDragGestures { change, _ ->
                        change.consume()
                        setStep(snap(change.position.x))
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // Background track.
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .padding(horizontal = half)
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(CircleShape)
                    .background(colors.background),
            )
            // Filled portion up to the knob.
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = half)
                    .width(knobDp)
                    .height(6.dp)
                    .clip(CircleShape)
                    .background(activeColor),
            )
            // Anchor ticks at 1h, 2h, 3h, 4h.
            for (h in 1..4) {
                val tick = h * 60
                // Each tick's offset is the knob formula plus half a thumb, which is the knob
                // centre at that value, minus 1 dp to centre the 2 dp mark; 240 lands at the right
                // end of the track. Ticks at or below the value lie on the filled part and turn
                // light only when enabled.
                Box(
                    Modifier
                        .align(Alignment.CenterStart)
                        .offset(x = trackW * ((tick - STEP).toFloat() / (MAX - STEP)) + half - 1.dp)
                        .size(width = 2.dp, height = 10.dp)
                        .clip(CircleShape)
                        .background(if (tick <= value && enabled) Color.White.copy(alpha = 0.7f) else colors.separator),
                )
            }
            // Knob.
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .offset(x = knobDp)
                    .size(thumb)
                    .shadow(3.dp, CircleShape)
                    .clip(CircleShape)
                    .background(Color.White),
            )
        }
    }

    // Min / max labels under the slider.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text("$STEP 分钟", modifier = Modifier.weight(1f), color = colors.textTertiary, style = RsType.caption)
        // The max label is literal text, not built from MAX.
        Text("4 小时", color = colors.textTertiary, style = RsType.caption)
    }
}

/**
 * Example: 45 gives minutes only, 120 gives whole hours, and 135 gives 2 hours and 15 minutes.
 */
private fun durationText(m: Int): String =
    if (m < 60) "$m 分钟" else if (m % 60 == 0) "${m / 60} 小时" else "${m / 60} 小时 ${m % 60} 分"

private fun endClock(m: Int): String {
    val end = LocalTime.now().plusMinutes(m.toLong())
    // LocalTime wraps at midnight, so an end earlier than now means the next day: 23:00 plus 120
    // minutes is 01:00 and gets the next-day prefix, which holds because durations stay under 24
    // hours.
    val crosses = LocalTime.now().plusMinutes(m.toLong()).isBefore(LocalTime.now())
    // The hour is not zero-padded, so the result reads 1:05 rather than 01:05.
    return (if (crosses) "明天 " else "") + String.format("%d:%02d", end.hour, end.minute)
}

/** One line on class mode: off, on without an end, or on with the time left and the end clock. */
fun classModeLine(state: ClassModeState, now: Long): String {
    if (!state.enabled) return "上课或开会时打开，这段时间强制区分说话人"
    val end = state.endsAtMillis ?: return "课堂模式进行中，不限时长"
    // Integer division floors to whole minutes, and the floor of 1 keeps the line from showing
    // zero or negative time: 150 000 ms left gives 2, while 30 000 ms left or an end already
    // passed gives 1.
    val left = ((end - now) / 60_000).toInt().coerceAtLeast(1)
    return "课堂模式进行中，还剩 ${durationText(left)}，${formatClock(end)} 结束"
}
