package app.garvimex.ui.today

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import app.garvimex.capture.QuietRule
import app.garvimex.envsound.EnvSpan
import app.garvimex.envsound.envSpans
import app.garvimex.ui.envsound.rememberHourSounds
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import java.time.LocalDate
import java.time.LocalTime

@Composable
/** 24 小时条形图。 */
private fun HourBars(r: DayRhythm, date: LocalDate, rules: List<QuietRule>, onHour: (Int) -> Unit, onEnv: (EnvSpan) -> Unit) {
    val c = Rs.colors
    // 停录时段：按规则与日期算出。
    val quiet = remember(rules, date) { quietHours(rules, date) }
    val totals = (0..23).map { r.speechByHour[it] + r.mediaByHour[it] }
    // Clamped to at least 1 so t / peak never divides by zero on a day with no recorded sound.
    val peak = (totals.maxOrNull() ?: 1).coerceAtLeast(1)
    var hover by remember { mutableStateOf<Int?>(null) }
    // Peak is chosen by speech alone, not totals. Ties go to the earliest hour, and an all-zero
    // day gives hour 0.
    val peakHour = (0..23).maxByOrNull { r.speechByHour[it] } ?: 0
    // 每小时的特殊声音；有声音时条形让出一行圆点的高度。
    val hourSounds = rememberHourSounds(date)
    // 环境声时段由每小时说话量与声音算出。
    val spans = remember(hourSounds, r) { envSpans(r.speechByHour, hourSounds) }
    var selected by remember { mutableStateOf<EnvSpan?>(null) }
    val hasSound = hourSounds.values.any { it.sounds.isNotEmpty() }
    // When any hour has sounds, the 6dp taken off the bars holds the 4dp dot plus its 2dp gap.
    val soundRow = if (hasSound) 6.dp else 0.dp
    val barH = 44.dp - soundRow
    val haptic = LocalHapticFeedback.current

    // 小时 → 水平对齐偏移：0 点在最左，24 点在最右。
    fun bias(hour: Float): Float = hour / 12f - 1f

    Column {
        // 整行都是触控面，按横坐标换算小时。
        val w = remember { mutableIntStateOf(1) }

        // w starts at 1 so this never divides by zero before the first layout. The clamp maps x ==
        // width to 23. With a width of 480px, x = 250 gives 12.5, which becomes hour 12.
        fun hourAt(x: Float): Int = (x / w.intValue * 24).toInt().coerceIn(0, 23)

        Box(Modifier.fillMaxWidth().height(44.dp)) {
            Row(
                Modifier.fillMaxWidth().height(44.dp)
                    .onSizeChanged { w.intValue = it.width }
                    // 点按：显示该小时标签，有数据时回调。
                    .pointerInput(r) {
                        // A tap on an empty hour is ignored. A tap on a filled hour leaves its
                        // label up until a long-press drag ends.
                        detectTapGestures { pos ->
                            val h = hourAt(pos.x)
                            if (totals[h] > 0) {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                hover = h
                                onHour(h)
                            }
                        }
                    }
                    // 长按后拖动：标签跟随手指所在的小时。
                    .pointerInput(r) {
                        detectDragGesturesAfterLongPress(
                            onDragEnd = { hover = null },
                            onDragCancel = { hover = null },
                            onDrag = { change, _ ->
                                val h = hourAt(change.position.x)
                                if (hover != h) hover = h
                            },
                        )
                    },
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                for (h in 0..23) {
                    val sp = r.speechByHour[h]
                    val md = r.mediaByHour[h]
                    val t = sp + md
                    val span = selected
                    // The selected span is inclusive at both ends. Bars outside it fade to 30%
                    // alpha.
                    val lit by animateFloatAsState(
                        if (span == null || h in span.from..span.to) 1f else 0.3f,
                        label = "lit",
                    )
                    // Empty hours get a fixed 6% stub, and nonzero hours get at least 12% so they
                    // stay visible. With peak 3600 and t 200, the ratio 0.055 is raised to 0.12.
                    val frac = if (t == 0) 0.06f else (t.toFloat() / peak).coerceIn(0.12f, 1f)
                    Box(
                        Modifier.weight(1f).fillMaxHeight().graphicsLayer { alpha = lit }
                            .clip(RoundedCornerShape(3.dp))
                            .background(if (h in quiet) c.separator.copy(alpha = 0.35f) else Color.Transparent),
                        contentAlignment = Alignment.BottomCenter,
                    ) {
                        if (t == 0) {
                            Box(
                                Modifier.fillMaxWidth().height(barH * frac)
                                    .clip(RoundedCornerShape(2.dp)).background(c.separator),
                            )
                        } else {
                            // Media is stacked above speech. Each segment's weight is its own
                            // amount, and the guards keep a weight from ever being zero.
                            Column(Modifier.fillMaxWidth().height(barH * frac)) {
                                if (md > 0) Box(
                                    Modifier.fillMaxWidth().weight(md.toFloat())
                                        .clip(RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp))
                                        .background(c.textTertiary.copy(alpha = 0.45f)),
                                )
                                // Speech is drawn at full accent for the peak hour, the hovered
                                // hour, or every hour while a span is selected.
                                if (sp > 0) Box(
                                    Modifier.fillMaxWidth().weight(sp.toFloat())
                                        .clip(RoundedCornerShape(2.dp))
                                        .background(
                                            if (h == peakHour || h == hover || selected != null) c.accent
                                            else c.accent.copy(alpha = 0.35f),
                                        ),
                                )
                            }
                        }
                        hourSounds[h]?.takeIf { it.sounds.isNotEmpty() }?.let {
                            // The bottom padding lifts the dot 2dp above the top of this hour's
                            // bar.
                            Box(
                                Modifier.padding(bottom = barH * frac + 2.dp).size(4.dp)
                                    .clip(CircleShape).background(c.accent),
                            )
                        }
                    }
                }
            }
            // Ceiling division by 60, so any nonzero amount shows as at least 1.
            hover?.let { h ->
                val sp = (r.speechByHour[h] + 59) / 60
                val md = (r.mediaByHour[h] + 59) / 60
                val parts = (if (sp > 0) "说话 $sp 分钟" else "没有说话") + (if (md > 0) " · 媒体 $md 分钟" else "")
                val note = quiet[h]
                val sound = buildString {
                    if (note != null) append(" · $note")
                    append(envHint(h, spans, hourSounds).joinToString("") { " · $it" })
                }
                Box(
                    Modifier.align(BiasAlignment(bias(h + 0.5f).coerceIn(-0.72f, 0.72f), -1f))
                        .offset(y = (-34).dp).zIndex(2f)
                        .shadow(
                            if (c.isDark) 0.dp else 8.dp, CircleShape,
                            ambientColor = c.shadow, spotColor = c.shadow,
                        )
                        .clip(CircleShape).background(c.accent)
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                ) {
                    Text(
                        "$h 点 · $parts$sound",
                        color = Color.White, maxLines = 1,
                        style = RsType.caption.copy(fontWeight = FontWeight.SemiBold),
                    )
                }
            }
            val af = selected
            if (af != null) {
                // Ceiling to whole minutes: 60001 ms shows as 2.
                val mins = (af.ms + 59999) / 60000
                Box(
                    Modifier.align(BiasAlignment(bias((af.from + af.to + 1) / 2f).coerceIn(-0.72f, 0.72f), -1f))
                        .offset(y = (-34).dp).zIndex(2f)
                        .shadow(
                            if (c.isDark) 0.dp else 8.dp, CircleShape,
                            ambientColor = c.shadow, spotColor = c.shadow,
                        )
                        .clip(CircleShape).background(c.accent)
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                ) {
                    Text(
                        "${af.tag.title} · ${af.from}–${af.to + 1} 点 · 约 $mins 分钟",
                        color = Color.White, maxLines = 1,
                        style = RsType.caption.copy(fontWeight = FontWeight.SemiBold),
                    )
                }
            }
            // 现在时刻：只在当天画。
            if (date == LocalDate.now()) {
                val now = LocalTime.now()
                Box(
                    Modifier.align(BiasAlignment(bias(now.hour + now.minute / 60f), 0f))
                        .size(width = 1.5.dp, height = 44.dp)
                        .background(c.accent.copy(alpha = 0.6f)),
                )
            }
        }
        // 环境声时段图标：只在有时段时显示。
        if (spans.isNotEmpty()) {
            EnvIcons(spans, selected, { selected = it }, onEnv)
        }
        // 刻度线：3、9、15、21 点。
        Box(Modifier.fillMaxWidth().height(4.dp)) {
            listOf(3, 9, 15, 21).forEach { t ->
                Box(
                    Modifier.align(BiasAlignment(bias(t.toFloat()), -1f)).size(width = 1.dp, height = 4.dp)
                        .background(c.separator),
                )
            }
        }
        Box(Modifier.fillMaxWidth().height(16.dp)) {
            // At bias −1 and 1, the 0 and 24 labels sit flush with the row edges, not centred on
            // them.
            for (t in listOf(0, 6, 12, 18, 24)) {
                Text(
                    "$t", style = RsType.caption.copy(fontSize = 11.sp, lineHeight = 14.sp), color = c.textTertiary,
                    maxLines = 1,
                    modifier = Modifier.align(BiasAlignment(bias(t.toFloat()), 0f)),
                )
            }
        }
        // Only the first quiet-hour note is shown, even when several hours carry one.
        quiet.values.firstOrNull()?.let {
            // 停录时段说明。
            Text(
                "浅底为停录时段（$it）",
                style = RsType.caption, color = c.textTertiary, modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}
