/*
 * Compose UI for recurring reminder rules. The list sheet shows each rule from the repository's
 * rules flow, with a summary line from ruleLine and an enable toggle. Tapping a row, or the
 * new-rule button, opens RuleSheet on that rule. RuleSheet edits a local copy of the rule held in
 * state and opens a time wheel or a date picker dialog as extra layers. It writes to the
 * repository only on save or delete, then calls its dismiss callback, which clears the list's
 * editing state and closes the editor.
 */
package app.garvimex.ui.items

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.garvimex.recurrence.RecurrenceEnd
import app.garvimex.recurrence.RecurrenceRepository
import app.garvimex.recurrence.RecurrenceRule
import app.garvimex.recurrence.RecurrenceType
import app.garvimex.ui.skills.Segments
import app.garvimex.ui.skills.Toggle
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.RsSheet
import app.garvimex.ui.verify.SheetInput
import app.garvimex.ui.verify.WheelTimeSheet
import app.garvimex.ui.verify.springClick
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Index 0 is Monday and index 6 is Sunday. Weekday numbers 1–7 are mapped with d - 1, so day 1
 * gives the first entry.
 */
private val WEEKDAY_NAMES = listOf("一", "二", "三", "四", "五", "六", "日")

/** A rule in one line: how often, at what time, and until when. */
internal fun ruleLine(rule: RecurrenceRule): String {
    val often = when (rule.type) {
        RecurrenceType.Daily, RecurrenceType.Weekdays -> rule.type.title
        // The days are sorted first, so their stored order does not matter; for example, weekdays
        // {5, 1, 3} become 1, 3, 5 and print the names for Monday, Wednesday and Friday in that
        // order.
        RecurrenceType.Weekly -> "每周" + rule.weekdays.sorted().joinToString("") { WEEKDAY_NAMES[it - 1] }
        // With no explicit monthDay, the day of the start date is shown, which matches what the
        // editor saves for monthly rules.
        RecurrenceType.Monthly -> "每月 ${rule.monthDay ?: rule.startDate.dayOfMonth} 号"
    }
    val end = when (rule.end) {
        RecurrenceEnd.Never -> ""
        // An Until or Count end with a missing value adds nothing, so the line reads the same as
        // for Never.
        RecurrenceEnd.Until -> rule.endDate?.let { " · 到 ${it.format(DateTimeFormatter.ofPattern("M月d日"))}" }.orEmpty()
        RecurrenceEnd.Count -> rule.maxCount?.let { " · 共 $it 次" }.orEmpty()
    }
    // Hours and minutes are zero-padded to two digits, so 7:05 prints as 07:05.
    return "$often %02d:%02d".format(rule.time.hour, rule.time.minute) + end
}

/** 往复规则：列出每条规则，可开关、编辑、删除，也可新建。 */
@Composable
fun RecurrenceSheets(repo: RecurrenceRepository, onDismiss: () -> Unit) {
    val c = Rs.colors
    // remember(repo) keeps the same flow across recompositions, so collection is not restarted.
    // Until the first emission, the list is empty and only the new-rule button shows.
    val rules by remember(repo) { repo.rules }.collectAsState(initial = emptyList())
    // A non-null value opens the editor below; clearing it closes the editor.
    var editing by remember { mutableStateOf<RecurrenceRule?>(null) }
    RsSheet("往复规则", "每天、工作日、每周几或每月某天，到点提醒一次", onDismiss) {
        rules.forEach { rule ->
            Row(Modifier.fillMaxWidth().springClick { editing = rule }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(rule.title, style = RsType.body, color = if (rule.enabled) c.text else c.textTertiary)
                    Text(ruleLine(rule), style = RsType.caption, color = c.textTertiary)
                }
                Toggle(rule.enabled) { repo.setEnabled(rule.id, it) }
            }
        }
        ActionButton("新建规则", ActionKind.Primary) { editing = RecurrenceRule(title = "") }
    }
    editing?.let { rule -> RuleSheet(rule, repo) { editing = null } }
}

/** Edits one rule (id 0 is a new one) and saves it; an existing rule can be deleted. */
@Composable
private fun RuleSheet(initial: RecurrenceRule, repo: RecurrenceRepository, onDismiss: () -> Unit) {
    val c = Rs.colors
    var rule by remember { mutableStateOf(initial) }
    // The count is kept as raw text so the field can be empty or half typed. It is parsed only for
    // the ready check and on save. Without a saved count, it starts at 10.
    var countText by remember { mutableStateOf(initial.maxCount?.toString() ?: "10") }
    var pickTime by remember { mutableStateOf(false) }
    var pickEnd by remember { mutableStateOf(false) }
    RsSheet(if (initial.id == 0L) "新建往复规则" else "编辑往复规则", null, onDismiss) {
        SheetInput(rule.title, "要做的事，比如：吃药") { rule = rule.copy(title = it) }
        SheetInput(rule.note.orEmpty(), "备注（可不填）") { rule = rule.copy(note = it.ifBlank { null }) }
        Label("多久一次")
        // The selected index comes from the enum ordinal, which relies on the segment labels being
        // built in entries order.
        Segments(RecurrenceType.entries.map { it.title }, rule.type.ordinal) { rule = rule.copy(type = RecurrenceType.entries[it]) }
        when (rule.type) {
            RecurrenceType.Weekly -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (1..7).forEach { d ->
                    Choice(WEEKDAY_NAMES[d - 1], d in rule.weekdays) {
                        val next = if (d in rule.weekdays) rule.weekdays - d else rule.weekdays + d
                        // An empty set is never stored, so a weekly rule always keeps at least one
                        // day; tapping the only selected day does nothing.
                        if (next.isNotEmpty()) rule = rule.copy(weekdays = next)
                    }
                }
            }
            // Input that does not parse to a day from 1 to 31 is dropped, and the rule keeps its
            // last valid day; for example, "0", "32" or an empty field leave it unchanged.
            RecurrenceType.Monthly -> SheetInput((rule.monthDay ?: rule.startDate.dayOfMonth).toString(), "每月几号（1–31）") { t ->
                t.toIntOrNull()?.takeIf { it in 1..31 }?.let { rule = rule.copy(monthDay = it) }
            }
            else -> Unit
        }
        Label("几点提醒")
        // Used as a button: it is never shown selected and only opens the time wheel.
        Choice("%02d:%02d".format(rule.time.hour, rule.time.minute), false) { pickTime = true }
        Label("到什么时候")
        Segments(RecurrenceEnd.entries.map { it.title }, rule.end.ordinal) { rule = rule.copy(end = RecurrenceEnd.entries[it]) }
        when (rule.end) {
            RecurrenceEnd.Until -> Choice(rule.endDate?.format(DateTimeFormatter.ofPattern("yyyy年M月d日")) ?: "选日期", false) { pickEnd = true }
            // Only digits are kept, and at most four of them, so the largest count is 9999; "0"
            // passes here but is blocked by the ready check.
            RecurrenceEnd.Count -> SheetInput(countText, "一共几次") { countText = it.filter(Char::isDigit).take(4) }
            RecurrenceEnd.Never -> Unit
        }
        // Saving needs a title, an end date when the end is Until, and a count above zero when the
        // end is Count. For example, Count with an empty field parses as 0 and keeps Save
        // disabled.
        val ready = rule.title.isNotBlank() && (rule.end != RecurrenceEnd.Until || rule.endDate != null) &&
            (rule.end != RecurrenceEnd.Count || (countText.toIntOrNull() ?: 0) > 0)
        ActionButton("保存", ActionKind.Primary, enabled = ready) {
            // Monthly rules are saved with an explicit day, taken from the start date when unset.
            // Other types keep whatever monthDay the rule already had.
            val monthDay = if (rule.type == RecurrenceType.Monthly) rule.monthDay ?: rule.startDate.dayOfMonth else rule.monthDay
            // maxCount is stored only for a Count end and is cleared otherwise. endDate is passed
            // through as it is.
            repo.save(rule.copy(title = rule.title.trim(), monthDay = monthDay, maxCount = if (rule.end == RecurrenceEnd.Count) countText.toIntOrNull() else null))
            onDismiss()
        }
        // Only a rule that already exists can be deleted, so a new rule shows no delete button.
        if (initial.id != 0L) {
            ActionButton("删除这条规则", ActionKind.Danger) {
                repo.delete(initial.id)
                onDismiss()
            }
        }
    }
    if (pickTime) {
        // The wheel works in timeMinutes; a pick writes it back and closes the wheel.
        WheelTimeSheet("几点提醒", rule.timeMinutes, onDismiss = { pickTime = false }) {
            rule = rule.copy(timeMinutes = it)
            pickTime = false
        }
    }
    if (pickEnd) {
        // The picker's days are UTC midnights, so the date converts in UTC both ways.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = (rule.endDate ?: LocalDate.now().plusMonths(1)).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        DatePickerDialog(
            onDismissRequest = { pickEnd = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        state.selectedDateMillis?.let { rule = rule.copy(endDate = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()) }
                        pickEnd = false
                    },
                    content = ComposableSingletonsRecurrenceSheetsKt.okLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { pickEnd = false }, content = ComposableSingletonsRecurrenceSheetsKt.cancelLabel)
            },
        ) { DatePicker(state = state) }
    }
}
