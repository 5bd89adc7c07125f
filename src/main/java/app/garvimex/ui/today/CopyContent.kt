/*
 * Builds the clipboard text for one or many memory events and shows the sheet that copies it.
 * CopySheet sorts the events by start time and reads each event's transcript lines from
 * MemoryRepository unless the mode is Points. It renders each event with eventCopyText, then joins
 * several events through batchCopyText under a size cap. All day boundaries go through day in the
 * device's default zone. The chosen CopyMode is stored under "copyMode" in the "ui" preferences
 * and becomes the starting choice next time.
 */
package app.garvimex.ui.today

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import app.garvimex.digest.MemoryEvent
import app.garvimex.digest.MemoryRepository
import app.garvimex.transcribe.TranscriptLine
import app.garvimex.ui.items.Choice
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.RsSheet
import app.garvimex.ui.verify.formatClock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

private val MONTH_DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("M月d日", Locale.CHINA)
private val WEEKDAY = DateTimeFormatter.ofPattern("EEE", Locale.CHINA)
/**
 * Epoch millis become a calendar date in the device's current zone, so every date label and day
 * turn follows the device setting.
 */
private fun day(at: Long) = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalDate()

/** ISO date followed by the weekday. */
fun fullDate(d: LocalDate): String = "$d ${d.format(WEEKDAY)}"

/** 今天/昨天/前天 for recent days, otherwise month and day (with the year if not this year) and weekday. */
fun relativeDate(at: Long): String {
    val d = day(at)
    // A negative count, for a date after today, matches none of the three words and falls through
    // to the month and day format.
    val days = ChronoUnit.DAYS.between(d, LocalDate.now())
    if (days == 0L) return "今天"
    if (days == 1L) return "昨天"
    if (days == 2L) return "前天"
    // The year prefix appears only when the date is outside the current year.
    val y = if (d.year == LocalDate.now().year) "" else "${d.year}年"
    return y + d.format(MONTH_DAY) + " " + d.format(WEEKDAY)
}

/** What 复制 puts on the clipboard for one event. */
fun eventCopyText(event: MemoryEvent, lines: List<TranscriptLine>, mode: CopyMode): String {
    val sb = StringBuilder()
    sb.appendLine(event.title)
    val endDay = day(event.endAt)
    // The end date is repeated only when the end falls on a different day than the start;
    // otherwise only the end clock follows the dash.
    sb.appendLine(
        "${fullDate(day(event.startAt))} ${formatClock(event.startAt)}–" +
            (if (endDay != day(event.startAt)) "${fullDate(endDay)} " else "") +
            "${formatClock(event.endAt)} · ${event.scene}"
    )
    if (mode != CopyMode.Lines) {
        sb.appendLine()
        sb.appendLine(event.summary)
        if (event.points.isNotEmpty()) {
            sb.appendLine()
            event.points.forEach { sb.appendLine("· $it") }
        }
        if (event.items.isNotEmpty()) {
            sb.appendLine()
            event.items.forEach { sb.appendLine("【${it.category}】${it.content}") }
        }
    }
    if (mode != CopyMode.Points && lines.isNotEmpty()) {
        sb.appendLine("\n原话：")
        // Starting from the event's start day means a separator appears only when a line falls on
        // another day.
        var lastDay = day(event.startAt)
        for (line in lines) {
            val d = day(line.startAt)
            // An event can span midnight — mark each day turn so the
            // times are read against the right date.
            if (d != lastDay) {
                sb.appendLine("—— ${fullDate(d)} ——")
                lastDay = d
            }
            // A numeric tag is shown 1-based, so tag "0" becomes 说话人1; a non-numeric or missing
            // tag with no name leaves the speaker blank.
            val who = line.speakerName ?: line.speakerTag?.toIntOrNull()?.let { "说话人${it + 1}" } ?: ""
            sb.appendLine("${formatClock(line.startAt)} $who：${line.text}")
        }
    }
    // This drops the trailing newline left by the last appendLine.
    return sb.toString().trimEnd()
}

/** Many events become one clipboard text. Copies as many whole events as
 *  fit under this limit and returns how many it carried. */
private const val CLIP_LIMIT = 200_000

/**
 * The first part is always kept even if it alone exceeds CLIP_LIMIT. Copying stops at the first
 * part that would overflow, and no later, shorter part is tried.
 */
fun batchCopyText(parts: List<Pair<MemoryEvent, String>>): Pair<String, Int> {
    val sb = StringBuilder()
    var copied = 0
    for ((i, part) in parts.withIndex()) {
        val piece = (if (i == 0) "" else "\n\n————————\n\n") + part.second
        // For example, 199,000 chars already held plus a 2,000-char piece gives 201,000 > 200,000,
        // so the loop stops.
        if (sb.length + piece.length > CLIP_LIMIT && i > 0) break
        sb.append(piece)
        copied = i + 1
    }
    val days = parts.take(copied).map { day(it.first.startAt) }
    // With no parts, today is used for both ends, and the header reads as a single day with 0 件事.
    val first = days.minOrNull() ?: LocalDate.now()
    val last = days.maxOrNull() ?: first
    // The range uses only the copied events, so the header matches what reaches the clipboard.
    val range = if (first == last)
        first.format(MONTH_DAY)
    else "${first.format(MONTH_DAY)}–${last.format(MONTH_DAY)}"
    return "$range · $copied 件事\n\n" + sb.toString() to copied
}

/** Last chosen copy style, kept per device. */
private fun prefs(context: Context) = context.getSharedPreferences("ui", Context.MODE_PRIVATE)

/**
 * If nothing is stored, or the stored name matches no entry, valueOf throws and Points is used.
 */
fun lastCopyMode(context: Context): CopyMode = runCatching {
    CopyMode.valueOf(prefs(context).getString("copyMode", null) ?: "")
}.getOrDefault(CopyMode.Points)

@Composable
fun CopySheet(
    events: List<MemoryEvent>,
    memory: MemoryRepository,
    onDone: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // The stored mode is read only on the first composition. Picking a Choice changes this state
    // but writes nothing until 复制 is pressed.
    var mode by remember { mutableStateOf(lastCopyMode(context)) }
    var busy by remember { mutableStateOf(false) }
    val sorted = remember(events) { events.sortedBy { it.startAt } }

    RsSheet(
        title = if (sorted.size == 1) "复制这件事" else "复制 ${sorted.size} 件事",
        subtitle = "选择要复制的内容",
        onDismiss = { if (!busy) onDismiss() },
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CopyMode.entries.forEach { m ->
                Choice(m.label, mode == m, onClick = { mode = m })
            }
        }
        // The mode is saved at click time, before any transcript is read, so it persists even if
        // the copy does not finish.
        ActionButton(
            if (busy) "正在准备…" else "复制",
            ActionKind.Primary,
            enabled = !busy,
            onClick = {
                busy = true
                prefs(context).edit().putString("copyMode", mode.name).apply()
                scope.launch {
                    // Events are read one after another in start order, each waiting for the first
                    // emission of its line flow.
                    val parts = sorted.map { e ->
                        // A failed transcript read falls back to no lines for
                        // that event instead of aborting the whole batch.
                        val lines = if (mode == CopyMode.Points) emptyList()
                            else runCatching { memory.eventLines(e.id).first() }.getOrDefault(emptyList())
                        e to eventCopyText(e, lines, mode)
                    }
                    // A single event skips batchCopyText, so it gets no range header and no size
                    // limit.
                    val (text, copied) = if (parts.size == 1) parts[0].second to 1
                        else batchCopyText(parts)
                    clipboard.setText(AnnotatedString(text))
                    busy = false
                    // A shorter count than parts means the limit cut the batch, and the message
                    // says how many were copied.
                    onDone(if (copied < parts.size) "内容较长，已复制前 $copied 件" else "已复制")
                    onDismiss()
                }
            },
        )
    }
}
