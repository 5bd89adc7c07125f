/*
 * Renders the settings card that controls when transcribed speech is organized into items. The
 * choices are interval or fixed daily time points, the pause that ends a conversation, the longest
 * wait during continuous talk, and a "think first" toggle. Each value is collected from a
 * StateFlow on AndroidDigestSettings or DigestTiming and written back only through their setters,
 * so the card simply recomposes when the stored value changes. When no DigestTiming is passed, the
 * mode chips are hidden and the mode falls back to Interval. TimePoints manages the list of daily
 * times, the add dialog and the exact-alarm permission hint.
 */
package app.garvimex.ui.settings

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import app.garvimex.AppGraph
import app.garvimex.digest.AndroidDigestSettings
import app.garvimex.digest.DigestMode
import app.garvimex.digest.DigestTiming
import app.garvimex.ui.skills.Toggle
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.transcript.IntervalChoice
import app.garvimex.ui.verify.Pill
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.WheelTimeSheet
import app.garvimex.ui.verify.springClick

/**
 * 整理时机：按间隔或固定时间点。转写单独设置。
 * timing 不可用时只显示按间隔的设置。
 */
@Composable
fun DigestTimingCard(
    settings: AndroidDigestSettings,
    timing: DigestTiming? =
        if (AppGraph.isDigestTimingReady) AppGraph.digestTiming else null,
) {
    val C = Rs.colors
    // These are collected as Compose state, so any change to the stored setting, from this card or
    // elsewhere, recomposes the card with the new value.
    val intervalMinutes by settings.intervalMinutes.collectAsState()
    val pauseMinutes by settings.pauseMinutes.collectAsState()
    val maxWaitMinutes by settings.maxWaitMinutes.collectAsState()

    RsCard(padding = PaddingValues(horizontal = 20.dp, vertical = 18.dp)) {
        Text("什么时候整理", color = C.text, style = RsType.body)
        Spacer(Modifier.height(4.dp))
        Text("把转写好的原话整理成一件件事。转写在「原话与转写」里单独设置。", color = C.textSecondary, style = RsType.caption)
        Spacer(Modifier.height(16.dp))

        // 两种模式：按间隔 / 按时间点
        val mode = timing?.mode?.collectAsState()?.value ?: DigestMode.Interval
        // The mode chips only appear when timing exists; otherwise the elvis default above keeps
        // mode at Interval.
        if (timing != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MinuteChip("按间隔", selected = mode == DigestMode.Interval, { timing.setMode(DigestMode.Interval) })
                MinuteChip("按时间点", selected = mode == DigestMode.TimePoints, { timing.setMode(DigestMode.TimePoints) })
            }
            Spacer(Modifier.height(14.dp))
        }
        // This cross-fades between the two mode bodies. SizeTransform(clip = false) animates the
        // card height to the new body's size without clipping content while it resizes.
        AnimatedContent(
            targetState = mode,
            transitionSpec = {
                (fadeIn(tween(220)) togetherWith fadeOut(tween(150)))
                    .using(SizeTransform(clip = false))
            },
            label = "digestMode",
        ) { m ->
            Column {
                // Any mode other than Interval shows time points, but only with a non-null timing;
                // a null timing always falls through to the interval controls.
                if (m != DigestMode.Interval && timing != null) {
                    TimePoints(timing)
                } else {
                    Text("多久整理一次", color = C.text, style = RsType.subhead)
                    Spacer(Modifier.height(8.dp))
                    // IntervalChoice gets the current stored value and writes a new pick through
                    // setIntervalMinutes.
                    IntervalChoice(intervalMinutes, setMinutes = { settings.setIntervalMinutes(it) })
                    Spacer(Modifier.height(6.dp))
                    Text("整理要等转写完成；转写间隔比整理长时，以转写为准。", color = C.textTertiary, style = RsType.caption)
                }
            }
        }

        Box(Modifier.padding(vertical = 16.dp).fillMaxWidth().height(0.5.dp).background(C.separator))
        Text("停多久算说完了", color = C.text, style = RsType.subhead)
        Spacer(Modifier.height(8.dp))
        // The offered values are 5, 10 and 20. If the stored value is none of these, no chip is
        // highlighted, yet the caption below still prints the real number.
        MinuteChoices(listOf(5, 10, 20), pauseMinutes, onSelect = settings::setPauseMinutes)
        Spacer(Modifier.height(6.dp))
        Text(
            "两句话之间停了 $pauseMinutes 分钟以上，就算前面那段对话结束。",
            color = C.textTertiary, style = RsType.caption,
        )

        Box(Modifier.padding(vertical = 16.dp).fillMaxWidth().height(0.5.dp).background(C.separator))
        Text("一直在说时，最多等多久", color = C.text, style = RsType.subhead)
        Spacer(Modifier.height(8.dp))
        // The chips read "30 分钟", "1 小时" and "2 小时" because label converts whole hours. A stored
        // 90 would show no highlighted chip and a caption saying "90 分钟".
        MinuteChoices(listOf(30, 60, 120), maxWaitMinutes, onSelect = settings::setMaxWaitMinutes)
        Spacer(Modifier.height(6.dp))
        Text(
            "对话超过 ${label(maxWaitMinutes)} 还没结束，就在前面找个停顿切开，先整理前半截。",
            color = C.textTertiary, style = RsType.caption,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            "想马上看结果，在“今天”页点“现在整理”。每日回顾、每周回顾生成前会先整理一次。",
            color = C.textTertiary, style = RsType.caption,
        )

        Box(Modifier.padding(vertical = 16.dp).fillMaxWidth().height(0.5.dp).background(C.separator))
        // The value is collected here rather than at the top because only this row uses it; the
        // Toggle writes changes through setDeepThinking.
        val deepThinking by settings.deepThinking.collectAsState()
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("整理前先思考", color = C.text, style = RsType.subhead)
                Spacer(Modifier.height(4.dp))
                Text(
                    "分条更准，一件事一条，不容易切碎；费用约为原来的 3～5 倍，整理也慢一些。",
                    color = C.textTertiary, style = RsType.caption,
                )
            }
            Spacer(Modifier.width(12.dp))
            Toggle(deepThinking, settings::setDeepThinking)
        }
        Spacer(Modifier.height(6.dp))
        Text("支持 DeepSeek、火山方舟、硅基流动；其他服务按它自己的默认。", color = C.textTertiary, style = RsType.caption)
    }
}

/// 固定时间点模式：每天到点整理一次，错过不补。
@Composable
private fun TimePoints(timing: DigestTiming) {
    val C = Rs.colors
    val points by timing.timePoints.collectAsState()
    // This local flag only controls whether the add dialog is shown; it is not saved anywhere.
    var showAdd by remember { mutableStateOf(false) }
    // remember captures the permission state once, at first composition. The resume effect below
    // is what keeps it current afterwards.
    var canExact by remember { mutableStateOf(timing.canScheduleExact()) }

    // 从系统设置里开完权限切回来时刷新，别一直亮着警告
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { canExact = timing.canScheduleExact() }
    val ctx = LocalContext.current

    Text("每天几点整理", color = C.text, style = RsType.subhead)
    Spacer(Modifier.height(8.dp))
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // key(p) ties each chip's composition to its minute value, so removing one chip does not
        // move state onto its neighbours. p is formatted as a minute count, so 570 shows "09:30".
        points.forEach { p -> key(p) { PointChip(clock(p), onRemove = { timing.removeTimePoint(p) }) } }
        // The add chip disappears once the list reaches MAX_TIME_POINTS, so the dialog cannot be
        // opened beyond that count.
        if (points.size < DigestTiming.MAX_TIME_POINTS) {
            MinuteChip("＋ 添加", selected = false, { showAdd = true })
        }
    }
    Spacer(Modifier.height(6.dp))
    // An empty list means nothing is organized automatically, so that caption is shown in the
    // warning colour.
    Text(
        if (points.isEmpty()) "还没设时间点，不会自动整理。适合把整理放在模型便宜的时段。"
        else "每天到点整理，错过了不补，等下一个时间点。适合把整理放在模型便宜的时段。",
        color = if (points.isEmpty()) C.warning else C.textTertiary, style = RsType.caption,
    )

    // 准点触发需要「闹钟与提醒」权限（Android 12 起），没开就提示去打开
    if (!canExact && Build.VERSION.SDK_INT >= 31) {
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "打开“闹钟与提醒”权限，才能准点整理",
                modifier = Modifier.weight(1f),
                color = C.warning, style = RsType.caption,
            )
            // This opens the system screen for this app's exact-alarm permission. runCatching
            // swallows a failure to start the activity, so the tap then does nothing instead of
            // crashing.
            Pill("去打开", false, onClick = {
                runCatching {
                    ctx.startActivity(
                        Intent(
                            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:${ctx.packageName}"),
                        ),
                    )
                }
            })
        }
    }

    // The dialog stays up while showAdd is true. Picking a time adds it and closes the dialog;
    // dismissing closes it without adding.
    if (showAdd) {
        AddPointDialog(onDismiss = { showAdd = false }, onAdd = { minutes ->
            timing.addTimePoint(minutes); showAdd = false
        })
    }
}

/**
 * A soft-accent pill shows the time label next to a 28dp circular "×" target that calls onRemove.
 */
@Composable
private fun PointChip(label: String, onRemove: () -> Unit) {
    val C = Rs.colors
    Row(
        Modifier.clip(CircleShape).background(C.accentSoft)
            .padding(start = 16.dp, top = 4.dp, end = 6.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = C.accent, style = RsType.subhead.copy(fontWeight = FontWeight.Medium))
        Spacer(Modifier.width(4.dp))
        Box(
            modifier = Modifier.size(28.dp).clip(CircleShape).springClick(onClick = onRemove),
            contentAlignment = Alignment.Center,
        ) { Text("×", color = C.accent, style = RsType.body) }
    }
}

/** 滚轮选时刻 */
@Composable
private fun AddPointDialog(onDismiss: () -> Unit, onAdd: (Int) -> Unit) {
    // The sheet opens with an initial value of 30, and the picked minute value goes straight to
    // onAdd.
    WheelTimeSheet(
        title = "添加整理时间",
        minutes = 30,
        confirm = "添加",
        onDismiss = onDismiss,
        onPick = onAdd,
    )
}

/**
 * Exact multiples of 60 are shown in hours, so 120 gives "2 小时", while 90 gives "90 分钟".
 */
private fun label(minutes: Int): String =
    if (minutes % 60 == 0) "${minutes / 60} 小时" else "$minutes 分钟"

/**
 * Hours come from integer division and minutes from the remainder, both zero-padded: 570 gives
 * "09:30" and 5 gives "00:05".
 */
private fun clock(minutes: Int): String =
    "%02d:%02d".format(minutes / 60, minutes % 60)

/// 一排分钟选项，单选。
@Composable
private fun MinuteChoices(options: List<Int>, selected: Int, onSelect: (Int) -> Unit) {
    // Exactly one chip is selected when selected equals one of the options; tapping any chip
    // passes its value to onSelect.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { m -> MinuteChip(label(m), selected = m == selected, { onSelect(m) }) }
    }
}

/**
 * Both background and text colours animate when selection changes; the background uses a spring
 * with stiffness 400, and the text colour uses the default animation.
 */
@Composable
private fun MinuteChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val C = Rs.colors
    // The target colour is recomputed on every recomposition, so a change to selected is enough to
    // start the animation.
    val bg by animateColorAsState(if (selected) C.accent else C.background, spring(stiffness = 400f), label = "minuteChip")
    val fg by animateColorAsState(if (selected) Color.White else C.textSecondary, label = "minuteChipFg")
    // springClick is first in the modifier chain, so the touch area covers the whole padded pill,
    // not only the text.
    Text(
        label,
        modifier = Modifier.springClick(onClick = onClick)
            .clip(CircleShape).background(bg)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        color = fg, style = RsType.subhead.copy(fontWeight = FontWeight.Medium),
    )
}
