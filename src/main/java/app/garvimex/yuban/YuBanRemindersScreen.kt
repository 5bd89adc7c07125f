/*
 * Builds the reminders page from two sources. The first is workspace tasks, split by
 * ReminderDay.split into today, later and expired; each task row reads its done/skip override from
 * SharedPreferences under `reminderKey`. The second is enabled recurrence summaries collected from
 * the repository, split by whether they occur today. The order of sections is today, recurring
 * today, later, recurring later, expired. A section with no rows is left out entirely, and the
 * empty block appears only when every source is empty. The item classes change prefs themselves;
 * they bump `overridesTick`, which this composable reads, so it recomposes and reads the overrides
 * again.
 */
package app.garvimex.yuban

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.garvimex.recurrence.OccurrenceState
import app.garvimex.recurrence.RecurrenceRepository
import app.garvimex.recurrence.RecurrenceSummary
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.Pill
import app.garvimex.ui.verify.RsCard
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.flowOf

/**
 * 提醒页：煜办任务的提醒（今天 / 之后 / 已过）和往复任务，可完成、跳过、删除。
 * Done and skip of a task reminder are kept in the same override prefs the notification actions
 * write, under the same key, so either place shows the other's choice.
 */
@Composable
fun YuBanRemindersScreen(store: YuBanStore, recurrence: RecurrenceRepository?, onSettings: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences(ReminderHousekeeping.OVERRIDE_PREFS, Context.MODE_PRIVATE) }
    // Compose does not observe SharedPreferences, so the item classes bump this counter after
    // writing an override. Reading it below is what makes this composable run again.
    val overridesTick = remember { mutableIntStateOf(0) }
    // Fixed at first composition. RecurringTodayReminderItem is the only code here handed this
    // state.
    val today = remember { mutableStateOf(LocalDate.now()) }
    val openedTaskId = remember { mutableStateOf<String?>(null) }
    val openedFocus = remember { mutableStateOf(false) }
    val manage = remember { mutableStateOf(false) }
    // Without a repository an empty flow is used, so no recurring rows appear. Keying on
    // `recurrence` builds a new flow only when the repository changes.
    val summaries by remember(recurrence) { recurrence?.summaries() ?: flowOf(emptyList()) }.collectAsState(emptyList())
    LaunchedEffect(store) { if (store.state is WorkspaceState.Loading) store.refresh() }
    // Runs once each time the page enters composition, and the sweep gets the repository, which
    // may be null.
    LaunchedEffect(Unit) { ReminderHousekeeping.sweep(context, recurrence) }
    val snackbar = remember { SnackbarHostState() }
    NoticeSnackbar(store, snackbar)

    // Any state other than Ready yields no task rows; recurring rows can still show.
    val tasks = (store.state as? WorkspaceState.Ready)?.data?.tasks.orEmpty()
    // Read only so that Compose records the dependency; the value itself is not used.
    overridesTick.intValue
    // Split against the remembered `today`, so the boundary between today and later stays where it
    // was when the page opened.
    val split = ReminderDay.split(tasks, today.value)
    // Disabled rules are dropped here, before both recurring sections and the empty check.
    val recurring = summaries.filter { it.rule.enabled }.map { recurringRow(it) }

    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { PageHeader("提醒", "煜办任务与往复任务的提醒", onSettings) }
            section("今天", split.today.map { taskRow(it, prefs.getString(reminderKey(it.task), null)) }) { rows, index ->
                TaskReminderItem(rows, prefs, store, openedTaskId, openedFocus, overridesTick).invoke(this, index)
            }
            // Only when a repository is present. Summaries with `hasToday` true go here, and the
            // rest go to "往复 · 之后".
            if (recurrence != null) section("往复", recurring.filter { it.summary?.hasToday == true }) { rows, index ->
                RecurringTodayReminderItem(rows, recurrence, prefs, store, openedTaskId, openedFocus, manage, today, overridesTick).invoke(this, index)
            }
            section("之后", split.later.map { taskRow(it, prefs.getString(reminderKey(it.task), null)) }) { rows, index ->
                TaskReminderItem(rows, prefs, store, openedTaskId, openedFocus, overridesTick).invoke(this, index)
            }
            section("往复 · 之后", recurring.filter { it.summary?.hasToday != true }) { rows, index -> RecurringLaterReminderItem(rows, manage).invoke(this, index) }
            section("已过", split.expired.map { taskRow(it, prefs.getString(reminderKey(it.task), null)) }) { rows, index ->
                TaskReminderItem(rows, prefs, store, openedTaskId, openedFocus, overridesTick).invoke(this, index)
            }
            // All four lists are checked, so the page is shown as empty only when it has no rows
            // at all.
            if (split.today.isEmpty() && split.later.isEmpty() && split.expired.isEmpty() && recurring.isEmpty()) {
                item { EmptyBlock("没有提醒", "带提醒时间的煜办任务和往复任务会出现在这里。") }
            }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }
    openedTaskId.value?.let { id -> TaskDetailSheet(store, id, openedFocus.value) { openedTaskId.value = null } }
}

/**
 * Skips the header and the rows when `rows` is empty. Each row's key comes through ReminderItemKey
 * from `ReminderRow.key`.
 */
private fun LazyListScope.section(
    title: String,
    rows: List<ReminderRow>,
    content: @Composable androidx.compose.foundation.lazy.LazyItemScope.(List<ReminderRow>, Int) -> Unit,
) {
    if (rows.isEmpty()) return
    item { Text(title, color = Rs.colors.textSecondary, style = RsType.section, modifier = Modifier.padding(top = 8.dp)) }
    // The item classes are called through their own invoke, the form they are written in.
    items(rows.size, key = ReminderItemKey({ it.key }, rows)) { index -> content(rows, index) }
}

/** The key the scheduler gives this task's alarm, so done/skip from the notification match. */
internal fun reminderKey(task: TaskItem): String = "om:${task.id}:${task.nextRunAt ?: task.reminderAt}"

/**
 * An override of "done" or "skipped" becomes a label; any other value, or none, is ignored. A row
 * takes actions only when neither the override nor the slot marks it finished. Example: override
 * "skipped" gives "已跳过" and no buttons. The note falls back to the prompt when there is no
 * reminder note and the prompt is not blank.
 */
private fun taskRow(slot: ReminderDay.Slot, override: String?): ReminderRow {
    val task = slot.task
    val overrideLabel = when (override) {
        "done" -> "已完成"
        "skipped" -> "已跳过"
        else -> null
    }
    return ReminderRow(
        key = reminderKey(task),
        title = task.title,
        note = task.reminderNote ?: task.prompt.takeIf { it.isNotBlank() },
        atMillis = slot.atMillis,
        source = "煜办",
        finishedLabel = overrideLabel ?: slot.finishedLabel,
        task = task,
        actionable = overrideLabel == null && slot.finishedLabel == null,
    )
}

/**
 * Date: today when the summary has an occurrence today, else its next date, else today. Time: the
 * next occurrence's time, else the rule's time. Both are joined in the device zone to get epoch
 * millis. The row takes actions only while today's occurrence is pending.
 */
private fun recurringRow(summary: RecurrenceSummary): ReminderRow {
    val date = summary.today?.let { LocalDate.now() } ?: summary.nextDate ?: LocalDate.now()
    val time = summary.nextTime ?: summary.rule.time
    return ReminderRow(
        key = summary.key,
        title = summary.rule.title,
        note = summary.rule.note,
        atMillis = date.atTime(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
        source = "往复",
        finishedLabel = when (summary.todayState) {
            OccurrenceState.Done -> "已完成"
            OccurrenceState.Skipped -> "已跳过"
            else -> null
        },
        summary = summary,
        actionable = summary.pendingToday,
    )
}

/**
 * The chip shows the finished label in a muted color, or the source ("煜办" / "往复") in accent.
 * Tapping the card opens it, and the three action pills appear only for actionable rows.
 */
@Composable
internal fun ReminderCard(
    row: ReminderRow,
    onOpen: () -> Unit,
    onApply: () -> Unit,
    onSkipReschedule: () -> Unit,
    onDelete: () -> Unit,
) {
    val c = Rs.colors
    RsCard(modifier = Modifier.ybPressable(onOpen), padding = PaddingValues(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(row.title, color = c.text, style = RsType.headline, modifier = Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
            StatusChip(row.finishedLabel ?: row.source, if (row.finishedLabel != null) c.textTertiary else c.accent)
        }
        // Shown with the same `dayFormat` used elsewhere, in the device zone.
        Text(
            Instant.ofEpochMilli(row.atMillis).atZone(ZoneId.systemDefault()).format(dayFormat),
            color = c.textSecondary,
            style = RsType.caption,
            modifier = Modifier.padding(top = 4.dp),
        )
        // A blank note is left out, the same as a missing one.
        row.note?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = c.textSecondary, style = RsType.subhead, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
        }
        if (row.actionable) {
            Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Pill("完成", filled = true, onClick = onApply)
                Pill("跳过", filled = false, onClick = onSkipReschedule)
                Pill("删除", filled = false, onClick = onDelete)
            }
        }
    }
}
