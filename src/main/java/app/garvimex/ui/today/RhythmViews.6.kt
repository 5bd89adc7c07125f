package app.garvimex.ui.today

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import app.garvimex.envsound.EnvSpan
import app.garvimex.envsound.HourSound
import app.garvimex.ui.envsound.drawEnvIcon
import app.garvimex.ui.theme.Rs

private fun hourValue(state: MutableState<Int>): Int = state.value

private fun spanValue(state: MutableState<EnvSpan>): EnvSpan = state.value

private fun hourAt(state: MutableIntState, f: Float): Int = (f / (state.intValue.coerceAtLeast(1)) * 24f).toInt().coerceIn(0, 23)

private fun envHint(h: Int, spans: List<EnvSpan>, env: Map<Int, HourSound>): List<String> {
    // When spans overlap, the first one in list order that covers the hour wins.
    val spanHint = spans.firstOrNull { h in it.from..it.to }
        ?.let { "${it.tag.title}约 ${((env[h]?.tagMs?.get(it.tag) ?: 0L) + 59_999) / 60_000} 分钟" }
    val sounds = env[h]?.sounds.orEmpty().map { "有${it.title}" }
    return listOfNotNull(spanHint) + sounds
}

/** 图标行：每段图标放在起始小时处，跨多小时的段用连线串联；长按点亮，点击选中。 */
@Composable
private fun EnvIcons(spans: List<EnvSpan>, span: EnvSpan?,
                     onLit: (EnvSpan?) -> Unit, onPick: (EnvSpan) -> Unit) {
    val c = Rs.colors
    val haptic = LocalHapticFeedback.current
    var width by remember { mutableIntStateOf(1) }
    Canvas(Modifier.fillMaxWidth().padding(top = 3.dp).height(13.dp)
        .onSizeChanged { width = it.width }
        .pointerInput(spans) {
            detectTapGestures(
                onPress = { tryAwaitRelease(); onLit(null) },
                onLongPress = { off -> spanAt(spans, width, off.x)?.let { onLit(it); haptic.performHapticFeedback(HapticFeedbackType.LongPress) } },
                onTap = { off -> spanAt(spans, width, off.x)?.let(onPick) })
        }) {
        // 24 columns plus 23 gaps fill the width exactly.
        val gap = 2f.dp.toPx(); val colW = (size.width - gap * 23) / 24
        val sz = 11f.dp.toPx(); val cy = size.height / 2
        for (e in spans) {
            val col = if (e == span) c.accent else c.textTertiary
            // The clamp keeps icons at hours 0 and 23 fully inside the canvas.
            val cx = columnX(colW, gap, e.from).coerceIn(sz / 2, size.width - sz / 2)
            // 点亮的段用强调色；跨多小时的段用连线示意
            if (e.to > e.from) {
                drawLine(col.copy(alpha = if (e == span) 0.80f else 0.35f),
                    Offset(cx + sz / 2 + 2f.dp.toPx(), cy),
                    Offset(columnX(colW, gap, e.to) + colW / 2, cy),
                    1.5f.dp.toPx(), cap = StrokeCap.Round)
            }
            drawEnvIcon(e.tag, col, Offset(cx, cy), sz)
        }
    }
}

private fun spanAt(spans: List<EnvSpan>, width: Int, x: Float): EnvSpan? {
    val w = width.coerceAtLeast(1)
    // Maps x evenly onto 24 hours, ignoring the drawn gaps: width 240, x 125 gives hour 12. The
    // minimum of 1 avoids dividing by zero before the first measure.
    val h = (x / w * 24f).toInt().coerceIn(0, 23)
    // 容差±1h：宽容到相邻整点，落在段内的优先
    return spans.filter { h in (it.from - 1)..(it.to + 1) }.minByOrNull { if (h in it.from..it.to) 0 else 1 }
}

private fun columnX(colW: Float, gap: Float, h: Int): Float = h * (colW + gap)
