/*
 * Builds and draws the day's speaking-rhythm card for the today screen. dayRhythm splits the day's
 * events into media and non-media, sorts each transcript line to one side by time overlap, and
 * reduces both to a DayRhythm of totals plus 24 hourly second counts. RhythmCard computes that
 * once per events/lines pair and draws nothing when it is null. RhythmCardBody shows a header that
 * flips a collapsed flag kept in the "ui" preferences, then either a one-line summary or four
 * counters and HourBars. HourBars adds quiet-hour shading, sound dots, span icons and tap or drag
 * labels, and it shares the selected span with EnvIcons through a callback.
 */
package app.garvimex.ui.today

import app.garvimex.capture.QuietRule
import app.garvimex.digest.MemoryEvent
import app.garvimex.transcribe.TranscriptLine
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import android.content.Context
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.garvimex.AppGraph
import app.garvimex.envsound.EnvSpan
import app.garvimex.skills.SkillCard
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.verify.RsCard
import kotlinx.coroutines.flow.flowOf
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import app.garvimex.digest.RhythmBaseline
import app.garvimex.ui.theme.RsColors
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.springClick
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import app.garvimex.envsound.envSpans
import app.garvimex.ui.envsound.rememberHourSounds
import java.time.LocalTime
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import app.garvimex.envsound.HourSound
import app.garvimex.ui.envsound.drawEnvIcon
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * True when the two time ranges share some span, treating ends as exclusive: a line from 10 to 20
 * and an event from 20 to 30 do not overlap, because 20 > 20 fails.
 */
private fun overlaps(l: TranscriptLine, e: MemoryEvent): Boolean =
    l.startAt < e.endAt && l.endAt > e.startAt

// Milliseconds to whole minutes, rounded up.
private fun Long.toMinutes(): Int = ((this + 59_999L) / 60_000L).toInt()

/**
 * Clamps a line whose end comes before its start to zero, so a bad timestamp can never subtract
 * from a sum.
 */
private fun TranscriptLine.ms(): Long = (endAt - startAt).coerceAtLeast(0L)

/** One date's rhythm, derived from events and transcript lines; null when nothing was said outside media. */
fun dayRhythm(events: List<MemoryEvent>, lines: List<TranscriptLine>): DayRhythm? {
    // Hour buckets use the device's current zone, so the same lines can land in other hours after
    // a zone change.
    val zone = ZoneId.systemDefault()
    val media = events.filter { it.isMedia() }
    val real = events.filterNot { it.isMedia() }
    // A line that overlaps any media event counts as media even if it also overlaps a real event,
    // so every line lands on exactly one side.
    val realLines = lines.filterNot { l -> media.any { overlaps(l, it) } }
    val mediaLines = lines.filter { l -> media.any { overlaps(l, it) } }
    // Every later step can assume at least one real line, which minOf and maxOf below need because
    // they throw on an empty list.
    if (realLines.isEmpty()) return null
    val meetings = real.filter { it.scene == "会议" }
    // Picks the real event with the most overlapping real-line time and keeps it only if that time
    // is at least one minute. For example, 59 s of overlap gives null, while 61 s gives the event
    // paired with 2 minutes. A line that overlaps two events counts toward both.
    val longest = real.maxByOrNull { e -> realLines.filter { overlaps(it, e) }.sumOf { it.ms() } }
        ?.takeIf { e -> realLines.filter { overlaps(it, e) }.sumOf { it.ms() } >= 60_000L }
        ?.let { it to (realLines.filter { l -> overlaps(l, it) }.sumOf { l -> l.ms() }).toMinutes() }
    // The fields are passed by position, so this order must match DayRhythm's constructor. Meeting
    // minutes count each line once, even if it overlaps several meetings.
    return DayRhythm(
        realLines.sumOf { it.ms() }.toMinutes(),
        real.size,
        real.flatMap { it.people }.filter { it != "我" && it.isNotBlank() }.toSet().size,
        meetings.size,
        realLines.filter { l -> meetings.any { overlaps(l, it) } }.sumOf { it.ms() }.toMinutes(),
        realLines.dayRhythmByHour(zone),
        mediaLines.dayRhythmByHour(zone),
        realLines.minOf { it.startAt },
        realLines.maxOf { it.endAt },
        longest,
        media.size,
        real.count { TimelineFilter.HasItems.matches(it) },
        real.count { it.starred },
        real.sumOf { e -> e.items.count { it.category == "灵感" } },
    )
}

// Seconds spoken in each hour of the day, bucketed by line start.
private fun List<TranscriptLine>.dayRhythmByHour(zone: ZoneId): List<Int> {
    // Always 24 slots, so callers can index speechByHour and mediaByHour by hour 0..23 without
    // bounds checks.
    val a = IntArray(24)
    // Each line's length is cut to whole seconds before summing, so a 1.9 s line adds 1. A line
    // that runs past the hour still adds its full length to its start hour.
    for (l in this) a[Instant.ofEpochMilli(l.startAt).atZone(zone).hour] += (l.ms() / 1000).toInt()
    return a.toList()
}

/** A ↑/↓ tag when `today` differs from a real `usual` by ≥50% (either direction); else null — no judgment without both. */
private fun compare(today: Int, usual: Int?): String? {
    // With no baseline, or a baseline of zero or less, there is nothing to compare against and no
    // dividing by zero.
    if (usual == null || usual <= 0) return null
    // The percentage is cut toward zero. For example, today 3 and usual 2 give 50 (↑), today 1 and
    // usual 2 give -50 (↓), and today 4 and usual 3 give 33 (no tag).
    val p = ((today - usual) * 100f / usual).toInt()
    return if (p >= 50) "↑" else if (p <= -50) "↓" else null
}

/** Declared quiet hours → hour-of-day → rule name, for a date; overnight rules split at midnight, the first rule wins. */
private fun quietHours(rules: List<QuietRule>, date: LocalDate): Map<Int, String> = buildMap {
    // Disabled rules add nothing, and rule order matters because putIfAbsent below keeps the first
    // name written for an hour.
    for (rule in rules.filter { it.enabled }) {
        // An end at or before the start means the rule wraps past midnight. The evening part
        // applies when today's weekday is in the rule's days, and the early-hours part applies
        // when yesterday's weekday is. Start hours round down and end hours round up. For example,
        // 22:30–07:15 (1350, 435) gives hours 22..23 plus 0 until (435+59)/60 = 8, so 0..7. A
        // 09:00–17:30 rule (540, 1050) gives 9 until 18, so 9..17.
        val ranges = if (rule.endMinute <= rule.startMinute)
            listOf(((rule.startMinute / 60)..23).takeIf { date.dayOfWeek in rule.days },
                   (0 until (rule.endMinute + 59) / 60).takeIf { date.minusDays(1).dayOfWeek in rule.days })
        else listOf(((rule.startMinute / 60) until ((rule.endMinute + 59) / 60))
            .takeIf { date.dayOfWeek in rule.days })
        ranges.filterNotNull().forEach { r -> r.forEach { h -> putIfAbsent(h, rule.name) } }
    }
}

// The rhythm card: built from the day's events and lines, with filter, hour,
// people, meetings and environment callbacks. Renders nothing when the day has
// no rhythm.
@Composable
fun RhythmCard(
    events: List<MemoryEvent>, lines: List<TranscriptLine>, date: LocalDate,
    pendingSegments: Int,
    onFilter: (TimelineFilter) -> Unit,
    onHour: (Int) -> Unit,
    onOpen: (MemoryEvent) -> Unit,
    onPeople: () -> Unit = {},
    meetings: List<SkillCard> = emptyList(),
    onMeetings: (List<SkillCard>) -> Unit = {},
    onEnv: (EnvSpan) -> Unit = {},
) {
    // Read once here and passed down, so the body's header and summary text use the same palette
    // as the card.
    val rs = Rs.colors
    // pendingSegments is still accepted but unused here; the recap line stays empty.
    val recap = ""

    // Recomputed only when the events or lines instances change. When the day has no real speech,
    // the composable returns early and draws nothing.
    val rhythm = remember(events, lines) { dayRhythm(events, lines) } ?: return

    // A learned baseline to compare against, or null. Guarded so the card
    // still renders when the rhythm store isn't ready.
    val baseline = remember(date) {
        // The readiness check runs only when the date key changes, so the null flow stays in use
        // for that date.
        if (AppGraph.isRhythmReady) AppGraph.rhythm.baseline(date) else flowOf(null)
    }.collectAsState(initial = null)
    // Without a quiet schedule, HourBars gets an empty rule list and draws no shading and no quiet
    // note.
    val quietRules = if (AppGraph.isQuietScheduleReady) {
        AppGraph.quietSchedule.rules.collectAsState().value
    } else {
        emptyList()
    }
    val ctx = LocalContext.current
    // The "rhythmCollapsed" key here must match the one the header click writes in RhythmCardBody.
    val prefs = ctx.getSharedPreferences("ui", Context.MODE_PRIVATE)
    // Collapsed state of the rhythm, initially read from the "ui" preferences.
    val collapsed = remember { mutableStateOf(prefs.getBoolean("rhythmCollapsed", false)) }
    // Animates the card's height when the body folds or unfolds, using a medium-low stiffness
    // spring.
    val noStaggeredChildEnterAnimation = Modifier.animateContentSize(
        animationSpec = spring(stiffness = Spring.StiffnessMediumLow),
    )
    RsCard(
        modifier = noStaggeredChildEnterAnimation,
        padding = PaddingValues(start = 16.dp, top = 10.dp, end = 10.dp, bottom = 6.dp),
    ) {
        // Arguments are positional, so their order must match RhythmCardBody's parameters. For
        // example, recap fills dayTag and date fills rhythmDate.
        RhythmCardBody(
            prefs,
            rhythm,
            rs,
            collapsed,
            recap,
            meetings,
            onPeople,
            onFilter,
            onMeetings,
            baseline,
            date,
            quietRules,
            onHour,
            onEnv,
        )
    }
}

// Body of the rhythm card: the tappable header row, the folding button,
// the four stat counters and the hourly bars.
@Composable
private fun ColumnScope.RhythmCardBody(
    preferences: SharedPreferences,
    rhythm: DayRhythm,
    colors: RsColors,
    collapsed: MutableState<Boolean>,
    dayTag: String,
    meetings: List<SkillCard>,
    onPeopleClick: () -> Unit,
    onFilterClick: (TimelineFilter) -> Unit,
    onMeetingsClick: (List<SkillCard>) -> Unit,
    baseline: State<RhythmBaseline?>,
    rhythmDate: LocalDate,
    quietRules: List<QuietRule>,
    onHourClick: (Int) -> Unit,
    onEnvClick: (EnvSpan) -> Unit,
) {
    // Header row: tappable toggle for the whole thing.
    val onHeaderClick: () -> Unit = remember(preferences) {
        {
            // Flips the shared state first so the card redraws at once. The preference write uses
            // apply, which saves in the background, so the next launch reads the new value.
            val next = !collapsed.value
            collapsed.value = next
            preferences.edit().putBoolean("rhythmCollapsed", next).apply()
        }
    }
    // The whole header row is the tap target for folding, not just the chevron.
    Row(
        modifier = Modifier.fillMaxWidth().springClick(onHeaderClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "今日节奏$dayTag",
            color = colors.textTertiary,
            style = RsType.caption.copy(fontWeight = FontWeight.Medium),
        )
        // Five spoken minutes is the cut-off used everywhere in the body. Below it there is no
        // folded summary, no fold button and no stats, whatever the collapsed flag says.
        if (collapsed.value && rhythm.speechMinutes >= 5) {
            Text(
                "  提到 ${rhythm.people} 人 · 灵感 ${rhythm.ideas} · 待办 ${rhythm.withItems} · 会议 ${meetings.size}",
                color = colors.text,
                style = RsType.subhead.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            // Shares the header's width with the weighted summary text, so the summary ends in an
            // ellipsis before the fixed 64 dp sparkline gets squeezed.
            MiniBars(rhythm, Modifier.padding(end = 8.dp).size(width = 64.dp, height = 16.dp))
        } else {
            // Pushes the fold button to the right edge when no summary is shown.
            Spacer(Modifier.weight(1f))
        }
        if (rhythm.speechMinutes >= 5) {
            FoldButton(collapsed.value)
        }
    }

    // One gate covers two cases. When folded with enough speech, the header already holds the
    // summary, so nothing more is drawn. When speech is under 5 minutes, only the plain
    // minutes-and-events line is shown, whatever the folded state.
    if (collapsed.value || rhythm.speechMinutes < 5) {
        // Folded: the header already carries the summary. Too quiet for stats: show the single summary line.
        if (rhythm.speechMinutes >= 5) return@RhythmCardBody
        Spacer(Modifier.height(4.dp))
        Text(
            "今天说话 ${rhythm.speechMinutes} 分钟 · ${rhythm.events} 件事",
            color = colors.textSecondary,
            style = RsType.subhead,
        )
        return@RhythmCardBody
    }

    Spacer(Modifier.height(6.dp))
    // The four counters share the width equally through weight(1f). Only the people counter gets a
    // baseline arrow.
    Row(
        modifier = Modifier.fillMaxWidth().padding(end = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Stat(
            "提到", rhythm.people, "人", compare(rhythm.people, baseline.value?.people),
            Modifier.weight(1f)
        ) {
            // Zero counts swallow the tap, so no callback opens an empty list.
            if (rhythm.people > 0) onPeopleClick()
        }
        Stat("灵感", rhythm.ideas, "条", null, Modifier.weight(1f)) {
            if (rhythm.ideas > 0) onFilterClick(TimelineFilter.Ideas)
        }
        Stat("待办", rhythm.withItems, "个", null, Modifier.weight(1f)) {
            if (rhythm.withItems > 0) onFilterClick(TimelineFilter.HasItems)
        }
        Stat("会议", meetings.size, "场", null, Modifier.weight(1f)) {
            if (meetings.isNotEmpty()) onMeetingsClick(meetings)
        }
    }
    Spacer(Modifier.height(12.dp))
    // The end padding matches the stats row, so the hour bars line up with the counters above.
    Box(Modifier.padding(end = 6.dp), Alignment.TopStart) {
        HourBars(rhythm, rhythmDate, quietRules, onHourClick, onEnvClick)
    }
}

// Reads the rhythm card's collapsed state.
private fun rhythmCardCollapsed(state: MutableState<Boolean>): Boolean {
    // Reading through this helper and writing through setRhythmCardCollapsed goes through the same
    // MutableState the body observes.
    return state.value
}

private fun setRhythmCardCollapsed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Flips the collapsed state and persists it under "rhythmCollapsed".
private fun toggleRhythmCollapsed(
    preferences: SharedPreferences,
    state: MutableState<Boolean>
) {
    // Reads the flag back after setting it, so the value saved under "rhythmCollapsed" is the one
    // now shown.
    val next = !rhythmCardCollapsed(state)
    setRhythmCardCollapsed(state, next)
    preferences
        .edit()
        .putBoolean("rhythmCollapsed", rhythmCardCollapsed(state))
        .apply()
}

// region Stat

@Composable
private fun Stat(label: String, count: Int, unit: String, delta: String?, modifier: Modifier, onClick: () -> Unit) {
    val c = Rs.colors
    Column(modifier = modifier.springClick(onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        androidx.compose.material3.Text(
            text = buildAnnotatedString {
                // A zero count is drawn faded, so empty stats recede while still holding their
                // place.
                pushStyle(SpanStyle(color = if (count == 0) c.textTertiary.copy(alpha = 0.6f) else c.text, fontWeight = FontWeight.SemiBold))
                append(count.toString())
                pop()
                // The unit uses the caption size inside the title-styled text, so the number is
                // large and its unit small on one baseline.
                pushStyle(SpanStyle(color = c.textTertiary, fontSize = RsType.caption.fontSize, fontWeight = FontWeight.Normal))
                append(" $unit")
                pop()
            },
            style = RsType.title,
            maxLines = 1,
            modifier = Modifier
                .height(30.dp)
                .wrapContentHeight(Alignment.Bottom)
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            androidx.compose.material3.Text(label, style = RsType.caption, color = c.textTertiary, maxLines = 1)
            if (delta != null) {
                // A rise is drawn in the accent colour, while a fall stays neutral.
                androidx.compose.material3.Text(
                    " $delta",
                    style = RsType.caption.copy(fontWeight = FontWeight.SemiBold),
                    color = if (delta == "↑") c.accent else c.textTertiary,
                    maxLines = 1
                )
            }
        }
    }
}

// endregion


@Composable
/** 24 小时条形图。 */
private fun HourBars(r: DayRhythm, date: LocalDate, rules: List<QuietRule>, onHour: (Int) -> Unit, onEnv: (EnvSpan) -> Unit) {
    // Bar heights scale to the busiest hour, counting speech and media together.
    val c = Rs.colors
    // 停录时段：按规则与日期算出。
    val quiet = remember(rules, date) { quietHours(rules, date) }
    val totals = (0..23).map { r.speechByHour[it] + r.mediaByHour[it] }
    // Held at 1 or more, so the height ratio below never divides by zero on an all-silent day.
    val peak = (totals.maxOrNull() ?: 1).coerceAtLeast(1)
    var hover by remember { mutableStateOf<Int?>(null) }
    // Takes the first hour with the most speech, or hour 0 when none was spoken, and that bar
    // stays at full accent.
    val peakHour = (0..23).maxByOrNull { r.speechByHour[it] } ?: 0
    // 每小时的特殊声音；有声音时条形让出一行圆点的高度。
    val hourSounds = rememberHourSounds(date)
    // 环境声时段由每小时说话量与声音算出。
    val spans = remember(hourSounds, r) { envSpans(r.speechByHour, hourSounds) }
    // Shared with EnvIcons. A long press there sets it, and while it is set, bars outside the span
    // fade to 0.3 alpha.
    var selected by remember { mutableStateOf<EnvSpan?>(null) }
    val hasSound = hourSounds.values.any { it.sounds.isNotEmpty() }
    val soundRow = if (hasSound) 6.dp else 0.dp
    // When any hour has a sound, the bars give up 6 dp of the 44 dp height for the dot row.
    val barH = 44.dp - soundRow
    val haptic = LocalHapticFeedback.current

    // 小时 → 水平对齐偏移：0 点在最左，24 点在最右。
    fun bias(hour: Float): Float = hour / 12f - 1f

    // The width starts at 1 so hourAt never divides by zero before the first layout pass reports
    // the real size.
    Column {
        // 整行都是触控面，按横坐标换算小时。
        val w = remember { mutableIntStateOf(1) }

        // Maps a touch x to a column. For example, at a width of 480 px, x = 250 gives 12.5, so
        // hour 12. Touches past either edge clamp to 0 or 23.
        fun hourAt(x: Float): Int = (x / w.intValue * 24).toInt().coerceIn(0, 23)

        // Bars and floating labels share this box, so the labels can sit above the bars without
        // pushing the layout.
        Box(Modifier.fillMaxWidth().height(44.dp)) {
            Row(
                Modifier.fillMaxWidth().height(44.dp)
                    .onSizeChanged { w.intValue = it.width }
                    // 点按：显示该小时标签，有数据时回调。
                    .pointerInput(r) {
                        // Taps on empty hours do nothing. A tap on a filled hour shows its label
                        // and stays shown until a long-press drag ends.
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
                        // During a drag the label follows the finger, even across empty hours, and
                        // it clears when the drag ends or is cancelled.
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
                // Twenty-four equal columns with 2 dp gaps. EnvIcons and the tick marks assume
                // this same split.
                for (h in 0..23) {
                    val sp = r.speechByHour[h]
                    val md = r.mediaByHour[h]
                    val t = sp + md
                    val span = selected
                    val lit by animateFloatAsState(
                        if (span == null || h in span.from..span.to) 1f else 0.3f,
                        label = "lit",
                    )
                    // Empty hours get a 6% stub, and hours with data get at least 12% so they stay
                    // visible. For example, with a peak of 3600 s, an hour of 120 s gives 0.033,
                    // raised to 0.12.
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
                            // Media sits on top and speech below, each weighted by its seconds, so
                            // their heights share the bar in proportion.
                            Column(Modifier.fillMaxWidth().height(barH * frac)) {
                                if (md > 0) Box(
                                    Modifier.fillMaxWidth().weight(md.toFloat())
                                        .clip(RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp))
                                        .background(c.textTertiary.copy(alpha = 0.45f)),
                                )
                                // The speech part is full accent for the peak hour, the hovered
                                // hour, or any bar while a span is selected. Otherwise it is
                                // faded.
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
                        // The sound dot sits 2 dp above the bar's top, so it moves with the bar
                        // height.
                        hourSounds[h]?.takeIf { it.sounds.isNotEmpty() }?.let {
                            Box(
                                Modifier.padding(bottom = barH * frac + 2.dp).size(4.dp)
                                    .clip(CircleShape).background(c.accent),
                            )
                        }
                    }
                }
            }
            hover?.let { h ->
                val sp = (r.speechByHour[h] + 59) / 60
                val md = (r.mediaByHour[h] + 59) / 60
                val parts = (if (sp > 0) "说话 $sp 分钟" else "没有说话") + (if (md > 0) " · 媒体 $md 分钟" else "")
                // Quiet-rule and sound hints are added after the speech part, each joined by " ·
                // ".
                val note = quiet[h]
                val sound = buildString {
                    if (note != null) append(" · $note")
                    append(envHint(h, spans, hourSounds).joinToString("") { " · $it" })
                }
                // Centred on the middle of the hour (h + 0.5) and clamped to ±0.72 so the pill
                // stays inside the row. For example, hour 0 gives -0.958, which is clamped to
                // -0.72.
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
                // Span lengths are in milliseconds and round up to whole minutes.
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
                    // The span's end hour is inclusive, so the label shows to + 1 as the closing
                    // hour. For example, a span from 14 to 15 reads 14–16.
                    Text(
                        "${af.tag.title} · ${af.from}–${af.to + 1} 点 · 约 $mins 分钟",
                        color = Color.White, maxLines = 1,
                        style = RsType.caption.copy(fontWeight = FontWeight.SemiBold),
                    )
                }
            }
            // 现在时刻：只在当天画。
            if (date == LocalDate.now()) {
                // Read during composition, so the line only moves when the card recomposes.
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
            // Ticks sit between the numbered labels below, using the same 0–24 scale from bias.
            listOf(3, 9, 15, 21).forEach { t ->
                Box(
                    Modifier.align(BiasAlignment(bias(t.toFloat()), -1f)).size(width = 1.dp, height = 4.dp)
                        .background(c.separator),
                )
            }
        }
        Box(Modifier.fillMaxWidth().height(16.dp)) {
            for (t in listOf(0, 6, 12, 18, 24)) {
                Text(
                    "$t", style = RsType.caption.copy(fontSize = 11.sp, lineHeight = 14.sp), color = c.textTertiary,
                    maxLines = 1,
                    modifier = Modifier.align(BiasAlignment(bias(t.toFloat()), 0f)),
                )
            }
        }
        // The key for the shading shows one rule name only, the one that claimed the first hour
        // put into the map.
        quiet.values.firstOrNull()?.let {
            // 停录时段说明。
            Text(
                "浅底为停录时段（$it）",
                style = RsType.caption, color = c.textTertiary, modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

private fun hourValue(state: MutableState<Int>): Int = state.value

private fun spanValue(state: MutableState<EnvSpan>): EnvSpan = state.value

/**
 * Holds the width at 1 or more, so a state that has not been measured yet still maps to an hour
 * instead of dividing by zero.
 */
internal fun hourAt(state: MutableIntState, f: Float): Int = (f / (state.intValue.coerceAtLeast(1)) * 24f).toInt().coerceIn(0, 23)

private fun envHint(h: Int, spans: List<EnvSpan>, env: Map<Int, HourSound>): List<String> {
    // Only the first span covering the hour is used. Its minutes come from that hour's time for
    // the span's tag, rounded up, with 0 when the hour has no entry.
    val spanHint = spans.firstOrNull { h in it.from..it.to }
        ?.let { "${it.tag.title}约 ${((env[h]?.tagMs?.get(it.tag) ?: 0L) + 59_999) / 60_000} 分钟" }
    // Each sound heard in that hour adds its own hint after the span hint.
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
    // The width starts at 1 so spanAt can map touches before the first measurement.
    Canvas(Modifier.fillMaxWidth().padding(top = 3.dp).height(13.dp)
        .onSizeChanged { width = it.width }
        .pointerInput(spans) {
            detectTapGestures(
                onPress = { tryAwaitRelease(); onLit(null) },
                onLongPress = { off -> spanAt(spans, width, off.x)?.let { onLit(it); haptic.performHapticFeedback(HapticFeedbackType.LongPress) } },
                onTap = { off -> spanAt(spans, width, off.x)?.let(onPick) })
        }) {
        // Uses 24 columns and 23 gaps of 2 dp, the same split as the bar row, so each icon lines
        // up over its start hour.
        val gap = 2f.dp.toPx(); val colW = (size.width - gap * 23) / 24
        val sz = 11f.dp.toPx(); val cy = size.height / 2
        for (e in spans) {
            val col = if (e == span) c.accent else c.textTertiary
            // Starts at the start column's left edge, clamped so the whole icon stays inside the
            // canvas at either end.
            val cx = columnX(colW, gap, e.from).coerceIn(sz / 2, size.width - sz / 2)
            // 点亮的段用强调色；跨多小时的段用连线示意
            if (e.to > e.from) {
                // The connector runs from just past the icon's right side to the middle of the end
                // column. It is stronger when this span is the lit one.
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
    // Uses the same x-to-hour mapping as the bars, clamped to 0..23.
    val h = (x / w * 24f).toInt().coerceIn(0, 23)
    // 容差±1h：宽容到相邻整点，落在段内的优先
    return spans.filter { h in (it.from - 1)..(it.to + 1) }.minByOrNull { if (h in it.from..it.to) 0 else 1 }
}

private fun columnX(colW: Float, gap: Float, h: Int): Float = h * (colW + gap)

@Composable
private fun FoldButton(collapsed: Boolean) {
    val c = Rs.colors
    // The chevron points down when folded and turns 180° to point up when expanded. A damping
    // ratio of 0.6 makes it overshoot slightly.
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
                        // Three points make a V across the middle of the 10 dp box, inset 15% from
                        // each side.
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
    // Uses speech only, unlike HourBars, which also stacks media time.
    val data = (0..23).map { h -> rhythm.speechByHour[h] }
    val maxVal = (data.maxOrNull() ?: 1).coerceAtLeast(1)
    // Takes the first hour with the highest value, so hour 0 is highlighted on a day with no
    // speech. The list always has 24 entries, so max() never sees an empty list.
    val activeHour = data.indexOf(data.max())

    Canvas(modifier = modifier) {
        val gap = 1.dp.toPx()
        val barW = (size.width - gap * 23) / 24

        data.forEachIndexed { h, v ->
            val ratio = v.toFloat() / maxVal

            val barH =
                    if (v == 0) size.height * 0.08f else size.height * ratio.coerceIn(0.15f, 1f)

            // The busiest hour is drawn at full strength, the rest faded
            val barColor = if (h == activeHour) c.accent else c.accent.copy(alpha = 0.35f)
            val x = h * (barW + gap)
            val y = size.height - barH

            // The corner radius is half the bar width, which rounds the bar ends fully.
            drawRoundRect(
                    color = barColor,
                    topLeft = Offset(x, y),
                    size = Size(barW, barH),
                    cornerRadius = CornerRadius(barW / 2, barW / 2)
            )
        }
    }
}
