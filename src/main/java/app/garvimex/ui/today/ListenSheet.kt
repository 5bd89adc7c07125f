/*
 * Renders a bottom sheet that drives a CaptureController and deletes recorded audio by time
 * window. ListenSheet collects the controller's status flow and shows one primary action: pause
 * for a chosen number of minutes, resume, or start. Each of these calls the controller and then
 * dismisses the sheet. When AppGraph's speech component is ready and speaker separation is on, the
 * sheet adds class-mode settings. When privacy is ready, it adds a delete section with preset
 * recent windows or a custom date-time range, previewed through AppGraph.privacy; deletion takes
 * two taps, and any change of window clears the first one. Label and Choice are the small caption
 * and pill toggle these sections use.
 */
package app.garvimex.ui.today

import android.widget.Toast
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garvimex.AppGraph
import app.garvimex.capture.CaptureController
import app.garvimex.capture.CaptureState
import app.garvimex.privacy.ForgetPreview
import app.garvimex.recordings.RecordingRange
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsColors
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.transcript.ClassModePicker
import app.garvimex.ui.transcript.RangeEnd
import app.garvimex.ui.transcript.classModeLine
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.RsSheet
import app.garvimex.ui.verify.formatDuration
import app.garvimex.ui.verify.formatUpcoming
import app.garvimex.ui.verify.resumeAt
import app.garvimex.ui.verify.springClick
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.launch

/**
 * Pause presets in minutes. Labels show values under 60 as minutes and the rest as whole hours, so
 * 60 reads as 1 hour and 120 as 2 hours.
 */
private val PAUSE_MINUTES = listOf(15, 30, 60, 120)

/** 删除的预设档位（分钟），其余时段走自定义。 */
private val FORGET_MINUTES = listOf(10, 30, 60)

/**
 * 控录 sheet：按当前状态给出暂停 / 恢复 / 开始聆听，另有删除一段时间录音的区域。
 *
 * 删除要点两下：第一下只标记待确认，第二下才真删。
 */
@Composable
fun ListenSheet(
    capture: CaptureController,
    /** 为 true 时删除按钮一开始就处于待确认状态，点一下即删除。 */
    startOnForget: Boolean = false,
    onDismiss: () -> Unit,
) {
    val colors = Rs.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val status by capture.status.collectAsState()

    // Both defaults match a preset entry (30 in PAUSE_MINUTES, 10 in FORGET_MINUTES), so one chip
    // in each row starts highlighted.
    var pauseFor by remember { mutableIntStateOf(30) }
    var forgetFor by remember { mutableIntStateOf(10) }
    // 第一下只标记待确认，第二下才真删。
    var confirmPending by remember { mutableStateOf(startOnForget) }
    // True while a delete coroutine runs, which disables the delete button and swaps its label; it
    // is reset after runCatching returns, whether the delete succeeded or threw.
    var busy by remember { mutableStateOf(false) }
    // Read on every recomposition and used as the latest date the pickers allow, while the
    // remembered initial range keeps the value from the first composition.
    val today = LocalDate.now()
    // 自定义时段：填日期与时分。
    var customRange by remember { mutableStateOf(false) }
    // The custom range starts as today from midnight up to the current minute, with seconds and
    // nanoseconds zeroed.
    var range by remember {
        mutableStateOf(
            RecordingRange(
                from = today,
                to = today,
                fromTime = LocalTime.MIDNIGHT,
                toTime = LocalTime.now().withSecond(0).withNano(0),
            ),
        )
    }
    // Equal start and end millis still count as valid.
    val rangeValid = range.startMillis() <= range.endMillis()
    // 删之前把影响面说清：这段时间有几段录音。
    val preview by produceState<ForgetPreview?>(null, customRange, range) {
        value = null
        if (!customRange || !rangeValid || !AppGraph.isPrivacyReady) return@produceState
        value = runCatching { AppGraph.privacy.previewRange(range.startMillis(), range.endMillis()) }.getOrNull()
    }

    // Listening and Recording both count as listening, so the pause choices appear in either
    // state.
    val listening = status.state == CaptureState.Listening || status.state == CaptureState.Recording
    // A paused state with a quietName shows that name with a suffix, otherwise a generic paused
    // title; Stopped and NoPermission share one title, and every other state reads as listening.
    val title = when (status.state) {
        CaptureState.Paused -> status.quietName?.let { "${it}中" } ?: "已暂停"
        CaptureState.Stopped, CaptureState.NoPermission -> "没在聆听"
        else -> "正在聆听"
    }
    // The resume line is shown only when resumeAt yields a time for pausedUntil; otherwise the
    // subtitle is null.
    val sub = when {
        status.state == CaptureState.Paused ->
            resumeAt(status.pausedUntil)?.let { "到 ${formatUpcoming(it)} 自动恢复" }
        listening -> "只在有人说话时录音"
        else -> null
    }

    RsSheet(title, sub, onDismiss) {
        // Exactly one primary action is shown, chosen from the status.
        if (listening) {
            Label("暂停多久")
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                PAUSE_MINUTES.forEach { minutes ->
                    Choice(
                        text = if (minutes < 60) "$minutes 分钟" else "${minutes / 60} 小时",
                        on = minutes == pauseFor,
                        modifier = Modifier.weight(1f),
                    ) { pauseFor = minutes }
                }
            }
            ActionButton("暂停", ActionKind.Primary) {
                capture.pause(pauseFor)
                onDismiss()
            }
        } else if (status.state == CaptureState.Paused) {
            ActionButton("现在恢复", ActionKind.Primary) {
                capture.resume()
                onDismiss()
            }
        } else {
            ActionButton("开始聆听", ActionKind.Primary) {
                capture.start()
                onDismiss()
            }
        }

        // 课堂模式只在开了说话人分离时显示。
        if (AppGraph.isAsrSpeedReady) {
            // asrSpeed is read only after the readiness check above, and the whole class-mode
            // block stays hidden while separateSpeakers is false.
            val asrSpeed = AppGraph.asrSpeed
            val separateSpeakers by asrSpeed.separateSpeakers.collectAsState()
            val classMode by asrSpeed.classMode.collectAsState()
            if (separateSpeakers) {
                Spacer(Modifier.height(10.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 2.dp)
                        .height(0.5.dp)
                        .background(colors.separator),
                )
                Label("课堂模式")
                // Sampled at composition, so the headline only changes when the sheet recomposes.
                val classModeNow = System.currentTimeMillis()
                val headline = classModeLine(classMode, classModeNow)
                Text(
                    text = headline,
                    color = if (classMode.enabled) colors.accent else colors.textTertiary,
                    style = RsType.caption,
                )
                ClassModePicker(classMode, asrSpeed, onDismiss)
            }
        }

        // Gated by the same privacy flag the preview checks, so AppGraph.privacy is only touched
        // when ready.
        if (AppGraph.isPrivacyReady) {
            Spacer(Modifier.height(10.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 2.dp)
                    .height(0.5.dp)
                    .background(colors.separator),
            )
            Label("不想留的话：删掉哪段时间")
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A preset chip is highlighted only outside custom mode. Picking one leaves custom
                // mode and disarms the confirmation, so an armed tap never carries over to a
                // different window.
                FORGET_MINUTES.forEach { minutes ->
                    Choice(
                        text = if (minutes < 60) "$minutes 分钟" else "${minutes / 60} 小时",
                        on = !customRange && minutes == forgetFor,
                        modifier = Modifier.weight(1f),
                    ) {
                        forgetFor = minutes
                        customRange = false
                        confirmPending = false
                    }
                }
                // Entering custom mode also disarms the confirmation.
                Choice(
                    text = "自定义",
                    on = customRange,
                    modifier = Modifier.weight(1f),
                ) {
                    customRange = true
                    confirmPending = false
                }
            }
            if (customRange) {
                // Each end is replaced through copy, limited to the past year up to today, and
                // editing it disarms the confirmation.
                RangeEnd("从", range.from, range.fromTime, today.minusYears(1), today) { d, t ->
                    range = range.copy(from = d, fromTime = t)
                    confirmPending = false
                }
                RangeEnd("到", range.to, range.toTime, today.minusYears(1), today) { d, t ->
                    range = range.copy(to = d, toTime = t)
                    confirmPending = false
                }
                // Checked in order: an invalid range first, then a pending preview, then zero
                // segments, else the segment count and total audio duration.
                val warning = when {
                    !rangeValid -> "开始时间不能晚于结束时间"
                    preview == null -> "正在计算…"
                    preview!!.segments == 0 -> "这段时间没有录音"
                    else -> "这段时间有 ${preview!!.segments} 段录音，共 " +
                        formatDuration(preview!!.audioMillis, false)
                }
                Text(
                    text = warning,
                    color = if (rangeValid) colors.textSecondary else colors.warning,
                    style = RsType.caption,
                )
            }

            // Names the window in the button and toast, for example forgetFor 30 gives recent 30
            // minutes and 120 gives recent 2 hours.
            val windowLabel = if (customRange) {
                "这段时间"
            } else if (forgetFor < 60) {
                "最近 $forgetFor 分钟"
            } else {
                "最近 ${forgetFor / 60} 小时"
            }
            // Presets are enabled whenever not busy. Custom mode also needs a valid range and a
            // preview with at least one segment; the 0 fallback keeps it disabled while the
            // preview is null.
            ActionButton(
                text = when {
                    busy -> "正在删除…"
                    confirmPending -> "确定删除$windowLabel？再点一次"
                    else -> "删除$windowLabel"
                },
                kind = ActionKind.Danger,
                enabled = !busy && (!customRange || (rangeValid && (preview?.segments ?: 0) > 0)),
            ) {
                // The first tap only arms the confirmation. With startOnForget the flag starts
                // armed, so the very first tap deletes.
                if (!confirmPending) {
                    confirmPending = true
                    return@ActionButton
                }
                busy = true
                // Runs in the composition's scope and reads customRange, range and forgetFor when
                // launched. On failure the sheet stays open with the confirmation still armed, so
                // the next tap retries at once; on success the segment count picks the message and
                // the sheet closes.
                scope.launch {
                    val result = runCatching {
                        if (customRange) {
                            AppGraph.privacy.deleteRange(range.startMillis(), range.endMillis())
                        } else {
                            AppGraph.privacy.deleteRecent(forgetFor)
                        }
                    }
                    busy = false
                    val message = result.fold(
                        onSuccess = {
                            if (it.segments == 0) "${windowLabel}没有录音" else
                                "已删除 ${it.segments} 段录音和相关记录"
                        },
                        onFailure = { "没删成功，请再试一次" },
                    )
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                    if (result.isSuccess) onDismiss()
                }
            }
            Text(
                text = "录音、原话和由它们整理出的内容一起彻底删除，无法恢复。",
                color = colors.textTertiary,
                style = RsType.caption,
            )
        }
    }
}

@Composable
private fun Label(text: String) {
    // Section heading: tertiary-colored caption at medium weight.
    Text(text, color = Rs.colors.textTertiary, style = RsType.caption.copy(fontWeight = FontWeight.Medium))
}

@Composable
private fun Choice(
    text: String,
    on: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = Rs.colors
    // The background eases with a spring of stiffness 400, while the text color uses the default
    // animation, so the two can settle at different rates.
    val bg by animateColorAsState(
        if (on) colors.accent else colors.background,
        animationSpec = spring(stiffness = 400f),
        label = "listenChoice",
    )
    val fg by animateColorAsState(if (on) Color.White else colors.textSecondary, label = "listenChoiceFg")
    // The caller's modifier, weight(1f) in both rows, comes first so the chips split the row width
    // equally.
    Box(
        modifier
            .springClick(onClick)
            .clip(CircleShape)
            .background(bg)
            .padding(vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Kept to one line so labels stay inside the equal-width pills.
        Text(
            text = text,
            color = fg,
            maxLines = 1,
            style = RsType.subhead.copy(fontWeight = FontWeight.Medium),
        )
    }
}
