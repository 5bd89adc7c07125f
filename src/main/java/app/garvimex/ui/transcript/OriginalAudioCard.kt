/*
 * Builds the Compose UI for stored original recordings and for adding a hotword. OriginalAudioRow
 * shows a one-line summary from the OriginalAudio flows and opens a sheet holding
 * OriginalAudioSettings. That sheet edits the retention days and the keep-starred switch, and it
 * can open ClearSheet. The UI reads state only through collectAsState and writes back through
 * OriginalAudio methods, so each flow update redraws the row and the sheets. Shortening retention
 * and clearing both ask OriginalAudio for an AudioTrim preview first and act only after a further
 * tap. Results are reported by setting LinePlayer.notice.
 */
package app.garvimex.ui.transcript

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.garvimex.AppGraph
import app.garvimex.recordings.RecordingRange
import app.garvimex.transcribe.AudioTrim
import app.garvimex.transcribe.AudioUsage
import app.garvimex.transcribe.OriginalAudio
import app.garvimex.transcribe.RETENTION_DAY_OPTIONS
import app.garvimex.transcribe.RETENTION_DAY_RANGE
import app.garvimex.ui.items.Choice
import app.garvimex.ui.skills.Segments
import app.garvimex.ui.skills.Toggle
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.RsSheet
import app.garvimex.ui.verify.SheetInput
import app.garvimex.ui.verify.formatBytes
import app.garvimex.ui.verify.springClick
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState


@Composable
fun OriginalAudioRow(audio: OriginalAudio) {
    // Both settings are StateFlows read through collectAsState, so the summary line updates as
    // soon as the settings sheet changes them.
    val days by audio.retentionDays.collectAsState()
    val starred by audio.keepStarred.collectAsState()
    // usage() is collected with a null initial value, so until it emits, the summary leaves out
    // the size and the sheet has no subtitle.
    val usage by audio.usage().collectAsState(initial = null)
    var open by remember { mutableStateOf(false) }

    SettingLine(
        label = "原声",
        value = buildString {
            append("保留 "); append(days); append(" 天")
            if (starred) append(" · 重点长期保留")
            // The size is appended only when usage has arrived and is above zero. With 30 days,
            // starred on and zero bytes, the value reads "保留 30 天 · 重点长期保留".
            usage?.takeIf { it.bytes > 0 }?.let { append(" · 占用 ").append(formatBytes(it.bytes)) }
        },
        onClick = { open = true },
    )
    // The sheet exists only while open is true. Dismissing sets it false, which removes
    // OriginalAudioSettings and all state remembered inside it.
    if (open) RsSheet("原声", subtitle = usage?.let { usageLine(it) }, onDismiss = { open = false }) {
        OriginalAudioSettings(audio)
    }
}

/**
 * Draws one tappable settings row: a fixed 64 dp label, the value filling the remaining width on
 * one ellipsized line, and a chevron. The whole row calls onClick through springClick.
 */
@Composable
fun SettingLine(label: String, value: String, onClick: () -> Unit) {
    val c = Rs.colors
    Spacer(Modifier.height(12.dp))
    // A 0.5 dp line in the separator colour, after 12 dp of space, divides this row from whatever
    // sits above it.
    Box(Modifier.fillMaxWidth().height(0.5.dp).background(c.separator))
    Row(
        Modifier.fillMaxWidth().springClick(onClick).padding(top = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label,
            Modifier.width(64.dp), c.textTertiary,
            style = RsType.caption.copy(fontWeight = FontWeight.Medium),
        )
        Text(value,
            Modifier.weight(1f), c.textSecondary, style = RsType.subhead,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Text("›", Modifier.padding(start = 8.dp), c.textTertiary, style = RsType.headline)
    }
}

// 原声设置：保留天数、重点保留、清除原声
@Composable
private fun OriginalAudioSettings(audio: OriginalAudio) {
    val c = Rs.colors
    val scope = rememberCoroutineScope()
    val days by audio.retentionDays.collectAsState()
    val starred by audio.keepStarred.collectAsState()
    // Holds the target day count and its trim preview while the shrink confirmation is open; null
    // means no confirmation is shown.
    var pendingShrink by remember { mutableStateOf<Pair<Int, AudioTrim>?>(null) }
    var clearing by remember { mutableStateOf(false) }
    // True when the stored days match a preset. Otherwise the last segment shows the stored value
    // in place of the custom label.
    val inOptions = days in RETENTION_DAY_OPTIONS
    // Set when the user taps the last segment; it only shows the number input and does not change
    // the stored days.
    var customMode by remember { mutableStateOf(false) }

    // Shortening and lengthening take different paths. From 30 days, choosing 7 launches
    // previewTrim(7) and then opens the confirmation sheet with the result. Choosing 90 calls
    // setRetentionDays(90) at once.
    fun choose(i: Int) {
        // Picking the current value fetches no preview and writes nothing.
        if (i == days) return
        if (i < days) scope.launch { pendingShrink = i to audio.previewTrim(i) }
        else audio.setRetentionDays(i)
    }

    Text("保留几天", color = c.text, style = RsType.body)
    Text(
        "点原话可以听原声；超过这些天的原声会删掉，原话文字一直保留",
        color = c.textSecondary, style = RsType.caption,
    )
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The last segment's index equals RETENTION_DAY_OPTIONS.size. It is selected while a
        // custom value is being entered, or whenever the stored days are not a preset.
        val idx = if (customMode || !inOptions) RETENTION_DAY_OPTIONS.size
        else RETENTION_DAY_OPTIONS.indexOf(days)
        // There is one label per preset plus a final one, which reads "45 天" if the stored 45 is
        // not a preset and "自定义" otherwise. Tapping the final segment only enters custom mode.
        // Tapping a preset leaves custom mode and goes through choose, so shrinking still asks
        // first.
        Segments(
            options = RETENTION_DAY_OPTIONS.map { "$it 天" } + if (!inOptions) "$days 天" else "自定义",
            selected = idx,
            onSelect = { i ->
                if (i == RETENTION_DAY_OPTIONS.size) customMode = true
                else { customMode = false; choose(RETENTION_DAY_OPTIONS[i]) }
            },
        )
    }
    if (customMode) {
        // This is remembered inside the customMode branch, so the typed text is dropped when
        // custom mode closes. It starts with the stored days when they are already a non-preset
        // value, and empty otherwise.
        var text by remember { mutableStateOf(if (!inOptions) days.toString() else "") }
        val n = text.toIntOrNull()
        // An empty field gives a null n and counts as invalid; only a number inside
        // RETENTION_DAY_RANGE enables the confirm button.
        val valid = n != null && n in RETENTION_DAY_RANGE
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Non-digits are removed and the text is cut to three characters, so the field never
            // holds a sign or more than 999.
            BasicTextField(
                value = text,
                onValueChange = { v -> text = v.filter { it.isDigit() }.take(3) },
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).background(c.background)
                    .padding(horizontal = 14.dp, vertical = 11.dp),
                singleLine = true, textStyle = RsType.body.copy(color = c.text),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                cursorBrush = SolidColor(c.accent),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The hint is drawn only while the field is empty, behind the inner text
                        // field.
                        if (text.isEmpty()) Text("填天数", color = c.textTertiary, style = RsType.body)
                        inner()
                    }
                },
            )
            Text(" 天", color = c.textSecondary, style = RsType.body)
            Spacer(Modifier.width(10.dp))
            Text("确定",
                Modifier.clip(CircleShape)
                    .background(if (valid) c.accent else c.background)
                    .springClick {
                        // valid already implies n is not null. Custom values use the same choose
                        // path as presets, so a smaller number still goes through the shrink
                        // confirmation.
                        if (valid) { customMode = false; choose(n!!) }
                    }
                    .padding(horizontal = 16.dp, vertical = 9.dp),
                if (valid) Color.White else c.textTertiary,
                style = RsType.subhead.copy(fontWeight = FontWeight.Medium),
            )
        }
        Text(
            when {
                // The warning text and colour appear only when something has been typed and it is
                // out of range. An empty field shows the neutral hint.
                text.isNotEmpty() && !valid -> "请填 1～365 之间的数"
                else -> "可填 1～365 天；天数越多，占用的手机空间越大"
            },
            color = if (text.isNotEmpty() && !valid) c.warning else c.textTertiary,
            style = RsType.caption,
        )
    }
    Text("已删除的原声无法恢复，改长只对以后的录音有效", color = c.textTertiary, style = RsType.caption)

    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("重点一直保留", color = c.text, style = RsType.body)
            Text("标了重点的事，原声不随天数删除", color = c.textSecondary, style = RsType.caption)
        }
        Spacer(Modifier.width(12.dp))
        // The switch writes straight to OriginalAudio with no confirmation. The new value comes
        // back through keepStarred.
        Toggle(starred) { audio.setKeepStarred(it) }
    }

    // This opens ClearSheet below, and clearing stays true until that sheet reports dismissal.
    ActionButton("清除原声", ActionKind.Danger) { clearing = true }

    // The confirmation appears only after previewTrim returns, because pendingShrink is set inside
    // the launched coroutine.
    pendingShrink?.let { (target, trim) ->
        RsSheet(
            title = "改成保留 $target 天？",
            subtitle = if (trim.bytes > 0)
                "超过 $target 天的原声会删掉，约 ${formatBytes(trim.bytes)}" else
                "目前没有超过 $target 天的原声",
            onDismiss = { pendingShrink = null },
        ) {
            // keptPending counts segments still waiting for transcription that the trim will keep;
            // this note is shown only when there are some.
            if (trim.keptPending > 0) {
                Text(
                    "还有 ${trim.keptPending} 段等待转写，暂不删除",
                    color = c.textSecondary, style = RsType.caption,
                )
            }
            // Only this button commits the shorter retention. Dismissing or cancelling just clears
            // pendingShrink and leaves the days unchanged.
            ActionButton("改成 $target 天", ActionKind.Danger) {
                audio.setRetentionDays(target)
                pendingShrink = null
            }
            ActionButton("取消", ActionKind.Secondary) { pendingShrink = null }
        }
    }

    if (clearing) ClearSheet(audio) { clearing = false }
}

// 清除原声：全部 / 一段时间（可连重点），先报占用再确认
@Composable
private fun ClearSheet(audio: OriginalAudio, onDismiss: () -> Unit) {
    val c = Rs.colors
    val scope = rememberCoroutineScope()
    var withStarred by remember { mutableStateOf(false) }
    var byRange by remember { mutableStateOf(false) }
    // today is read on every recomposition, but the default range below is built once, from
    // midnight today up to the current minute.
    val today = LocalDate.now()
    var range by remember {
        mutableStateOf(
            RecordingRange(today, today, LocalTime.of(0, 0), LocalTime.now().withSecond(0).withNano(0))
        )
    }
    var working by remember { mutableStateOf(false) }
    // The two ends are compared in milliseconds. A start later than the end makes the range
    // invalid, which blocks the range preview.
    val rangeValid = range.startMillis() <= range.endMillis()
    // The preview is recomputed whenever the starred switch, the mode or the range changes, and a
    // change restarts the producer. value is reset to null first, so the subtitle shows the
    // computing text and the clear button stays disabled while the new preview loads.
    val trim by produceState<AudioTrim?>(null, withStarred, byRange, range) {
        value = null
        // Whole mode uses previewClear. Range mode uses previewClearRange, or stays null when the
        // range is invalid.
        value = when {
            !byRange -> audio.previewClear(withStarred)
            !rangeValid -> null
            else -> audio.previewClearRange(range.startMillis(), range.endMillis(), withStarred)
        }
    }
    // Dismissal is ignored while working is true, so the sheet stays open until the clear
    // finishes.
    RsSheet(
        "清除原声？",
        subtitle = when {
            // Range mode reports a segment count and whole mode a day count, each followed by the
            // formatBytes size. For example, 3 segments reads "将删除这段时间里 3 段的原声，约 " plus the size.
            trim != null && trim!!.bytes > 0 -> buildString {
                append("将删除").append(if (byRange) "这段时间里 ${trim!!.segments} 段" else " ${trim!!.days} 天")
                append("的原声，约 ").append(formatBytes(trim!!.bytes)).append("；原话文字都会保留")
            }
            // A loaded preview with zero bytes means there is nothing to delete.
            trim != null -> "没有可清除的原声"
            byRange && !rangeValid -> "请调整时间范围"
            else -> "正在计算…"
        },
        onDismiss = { if (!working) onDismiss() },
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Choice("全部", !byRange) { byRange = false }
            Choice("选时间范围", byRange) { byRange = true }
        }
        if (byRange) {
            val rs = range
            // Both ends can be picked from one year ago up to today. Each callback copies the
            // latest range and replaces only its own end's date and time.
            RangeEnd("从", rs.from, rs.fromTime, today.minusYears(1), today) { d, t ->
                range = range.copy(from = d, fromTime = t)
            }
            RangeEnd("到", rs.to, rs.toTime, today.minusYears(1), today) { d, t ->
                range = range.copy(to = d, toTime = t)
            }
            if (!rangeValid) {
                Text("开始时间不能晚于结束时间", color = c.warning, style = RsType.caption)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("连重点的也删", Modifier.weight(1f), c.text, style = RsType.body)
            Toggle(withStarred) { withStarred = it }
        }
        trim?.takeIf { it.keptPending > 0 }?.let {
            Text(
                "还有 ${it.keptPending} 段等待转写，暂不删除",
                color = c.textSecondary, style = RsType.caption,
            )
        }
        // Clearing is possible only when not already working and the loaded preview has bytes to
        // free; a null preview counts as zero.
        val doable = !working && (trim?.bytes ?: 0L) > 0L
        ActionButton(if (working) "正在清除…" else "清除", ActionKind.Danger, enabled = doable) {
            // working is set before the coroutine starts. This disables both buttons and blocks
            // dismissal until a result arrives.
            working = true
            scope.launch {
                // Exceptions from clear or clearRange are caught. On success a notice is posted
                // and the sheet closes; on failure working is reset so the user can try again.
                runCatching {
                    if (byRange) audio.clearRange(range.startMillis(), range.endMillis(), withStarred)
                    else audio.clear(withStarred)
                }.onSuccess {
                    LinePlayer.notice = "已清除原声"
                    onDismiss()
                }.onFailure {
                    working = false
                    LinePlayer.notice = "清除失败，请稍后再试"
                }
            }
        }
        ActionButton("取消", ActionKind.Secondary, enabled = !working) { onDismiss() }
    }
}

// 说的话默认成词，收紧成 30 字以内
@Composable
fun AddHotwordSheet(text: String, onDismiss: () -> Unit) {
    val c = Rs.colors
    // The incoming text is cut to 30 characters here and again on every edit.
    var textState by remember { mutableStateOf(text.take(30)) }
    val hotwords = AppGraph.hotwords
    // Reading the live hotword list keeps the duplicate check current.
    val current by hotwords.words.collectAsState()
    RsSheet(
        title = "加入热词",
        subtitle = "删到只剩想加的词，如人名、地名、专有名词",
        onDismiss = onDismiss,
    ) {
        SheetInput(
            value = textState, hint = "要加的词",
            onChange = { textState = it.take(30) },
        )
        Text("以后转写会优先认这个词，整理时也会按它纠正同音字", color = c.textTertiary, style = RsType.caption)
        // The word is trimmed before the checks, so surrounding spaces around an existing hotword
        // still count as a duplicate.
        val word = textState.trim()
        val duplicate = word in current
        // Adding needs 2 to 20 characters after trimming and no duplicate. The field accepts up to
        // 30, so longer text leaves the button disabled.
        ActionButton(
            text = if (duplicate) "已经在热词里" else "加入",
            kind = ActionKind.Primary,
            enabled = word.length in 2..20 && !duplicate,
        ) {
            // The word is appended to the flow's current value, then a notice is posted and the
            // sheet closes.
            hotwords.setWords(hotwords.words.value + word)
            LinePlayer.notice = "已加入热词：$word"
            onDismiss()
        }
    }
}

/**
 * This is the subtitle for the OriginalAudioRow sheet. Zero or negative bytes read as no stored
 * audio; otherwise it shows the size and the day count.
 */
private fun usageLine(u: AudioUsage): String = when {
    u.bytes <= 0 -> "没有原声"
    else -> "占用 ${formatBytes(u.bytes)} · ${u.days} 天"
}

// 清除原声（整段或选定范围），完成后提示释放了多少空间并关闭面板。
private suspend fun clearAudio(
    audio: OriginalAudio,
    rangeOn: Boolean,
    range: RecordingRange,
    includeStarred: Boolean,
    busy: MutableState<Boolean>,
    onDismiss: () -> Unit,
) {
    LinePlayer.stop()
    val trim =
        runCatching {
            if (rangeOn) {
                audio.clearRange(range.startMillis(), range.endMillis(), includeStarred)
            } else {
                audio.clear(includeStarred)
            }
        }.getOrNull()
    busy.value = false
    LinePlayer.notice = trim?.let { "已清除 " + formatBytes(it.bytes) } ?: "清除失败，请稍后再试"
    onDismiss()
}
