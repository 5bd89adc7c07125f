/*
 * Compose UI for editing a to-do item's text, due day, time of day and strong-reminder flag, plus
 * a sheet for global appointment-reminder settings. EditItemSheet keeps the draft content, day,
 * time and strong flag in remembered state. It passes them down to StrongReminderRow and
 * DueChoice, which report changes back through callbacks, and it writes to MemoryRepository only
 * when Save is pressed. ReminderSheet instead writes each change straight to the repository and
 * redraws from its appointmentReminders flow. Choice and Label are the shared pill buttons and
 * section captions.
 */
@file:OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)

package app.garvimex.ui.items

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import app.garvimex.digest.ItemStatus
import app.garvimex.digest.MemoryItem
import app.garvimex.digest.MemoryRepository
import app.garvimex.push.StrongSetup
import app.garvimex.ui.skills.Toggle
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.RsSheet
import app.garvimex.ui.verify.SheetInput
import app.garvimex.ui.verify.WheelTimePicker
import app.garvimex.ui.verify.springClick
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** 药丸按钮：选中 accent 实心 / 未选中 card 底，颜色弹簧渐变 */
@Composable
internal fun Choice(text: String, on: Boolean, onClick: () -> Unit) {
    val c = Rs.colors
    // Background fades between accent and card with a spring of stiffness 400 instead of jumping
    // when the selection changes.
    val bg by animateColorAsState(
        if (on) c.accent else c.card,
        spring(stiffness = 400f),
        label = "choice",
    )
    // Clip comes before background so the fill is round, and springClick comes before padding so
    // the padded area is also tappable.
    Text(
        text,
        modifier = Modifier
            .clip(CircleShape)
            .background(bg)
            .springClick(onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (on) Color.White else c.textSecondary,
        style = RsType.subhead.copy(fontWeight = FontWeight.Medium),
    )
}

@Composable
internal fun Label(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 4.dp),
        color = Rs.colors.textSecondary,
        style = RsType.caption,
    )
}

/** 编辑事项：只改内容和时间。日期用预置/日历，时间用预置 + 自定义滚轮。 */
@Composable
internal fun EditItemSheet(
    item: MemoryItem,
    memory: MemoryRepository,
    /** 为 true 时强提醒默认打开，没有日期就先选今天。 */
    strongOn: Boolean = false,
    onDismiss: () -> Unit,
) {
    val c = Rs.colors
    val zone = ZoneId.systemDefault()
    val today = LocalDate.now(zone)
    // Converts the stored epoch millis to a date-time in the device zone. This is null when the
    // item has no due date, and then both day and time start empty unless strongOn supplies today.
    val existing = item.dueAt?.let { Instant.ofEpochMilli(it).atZone(zone) }
    var content by remember { mutableStateOf(item.content) }
    var day by remember { mutableStateOf(existing?.toLocalDate() ?: if (strongOn) today else null) }
    // dueText 超过 10 个字符才当作带了具体时间，否则只保留日期
    var timeOfDay by remember {
        // For example, a dueText of exactly 10 characters keeps only the date and leaves timeOfDay
        // null, even though dueAt carries a clock time.
        mutableStateOf(if (existing != null && (item.dueText?.length ?: 0) > 10) existing.toLocalTime() else null)
    }
    // 已开强提醒且有几点才保持打开；strongOn 时默认打开
        var strong by remember { mutableStateOf(item.strongReminder && timeOfDay != null || strongOn) }

    RsSheet("编辑", "改过的内容以后重新整理也不会被覆盖。", onDismiss, true) {
        Label("内容")
        SheetInput(content, "要做的事", wrap = true, onChange = { content = it })

        // 打开强提醒时没有日期就先定今天
        StrongReminderRow(strong) {
            // Setting a day here matters because DueChoice only shows the time row when day is
            // non-null, so strong reminders would otherwise have no place to pick a time.
            strong = it
            if (it && day == null) day = today
        }

        // Passing strong as needTime hides the "not set" choices and shows the hint while no time
        // is chosen, so a strong reminder can't be left without a day or time.
        DueChoice(day, timeOfDay, { day = it }, { timeOfDay = it }, needTime = strong)

        // Save stays disabled for blank content, and also while strong is on but no time is
        // picked.
        ActionButton(
            "保存",
            ActionKind.Primary,
            enabled = content.isNotBlank() && !(strong && timeOfDay == null),
            onClick = {
                val due = day?.let { d ->
                    // 没选几点就落在当天零点
                    val at = timeOfDay?.let { d.atTime(it) } ?: d.atStartOfDay()
                    // The due value is epoch millis in the device zone. For example, a day with no
                    // time becomes that day's 00:00 local, and hasTime=false tells the repository
                    // it is date-only.
                    at.atZone(zone).toInstant().toEpochMilli()
                }
                val text = content.trim()
                memory.updateItem(item.id, text, due, hasTime = timeOfDay != null, item.who)
                // 没有具体时刻的强提醒响不了，一并关掉
                val canRing = due != null && timeOfDay != null
                if (strong != item.strongReminder || (!canRing && item.strongReminder)) memory.setStrongReminder(item.id, strong && canRing)
                // 能响的强提醒把待定事项标为已接受
                if (strong && canRing && item.status == ItemStatus.Pending) {
                    // Calls run in order: updateItem, then the strong flag, then the status. For
                    // example, strong on with a day and 9:00 on a Pending item sets the flag and
                    // marks it Accepted, while items in any other status keep their status.
                    // onDismiss runs last.
                    memory.setItemStatus(item.id, app.garvimex.digest.ItemStatus.Accepted)
                }
                onDismiss()
            },
        )
    }
}

/** 强提醒开关单拎一行，带底色，开着时下面挂设置入口。 */
@Composable
internal fun StrongReminderRow(on: Boolean, onChange: (Boolean) -> Unit) {
    val c = Rs.colors
    val bg by animateColorAsState(
        if (on) c.accentSoft else c.background,
        spring(stiffness = 400f),
        label = "strongRow",
    )
    // Local flag that opens StrongSetupSheet. The sheet is placed outside the Column so it is not
    // laid out inside the row.
    var setup by remember { mutableStateOf(false) }
    Column {
        // The whole row toggles the flag. BellButton and Toggle get the same onChange, so all
        // three flip the same value.
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                .background(bg)
                .springClick { onChange(!on) }
                .padding(start = 6.dp, end = 14.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BellButton(on, onChange)
            Spacer(Modifier.width(6.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    "强提醒",
                    color = if (on) c.accent else c.text,
                    style = RsType.body.copy(fontWeight = FontWeight.Medium),
                )
                Text(
                    if (on) "到点弹出、响铃、震动，直到你回应" else "到点只发普通通知",
                    color = c.textSecondary, style = RsType.caption,
                )
            }
            Toggle(on, onChange)
        }

        // 开着时显示设置入口
        if (on) StrongSetupHint { setup = true }
    }
    if (setup) StrongSetupSheet { setup = false }
}

/**
 * 截止日期 + 几点，两轴独立。
 *
 * [needTime] 给强提醒用：去掉"不定"和"不定几点"，还没选几点时给出提示。
 */
@Composable
internal fun DueChoice(
    day: LocalDate?,
    time: LocalTime?,
    onDay: (LocalDate?) -> Unit,
    onTime: (LocalTime?) -> Unit,
    needTime: Boolean = false,
) {
    val c = Rs.colors
    // Uses the default zone, the same zone EditItemSheet uses to build and read the due instant,
    // so "today" agrees on both sides.
    val today = LocalDate.now()
    var pickDate by remember { mutableStateOf(false) }
    // Remembered once: 9:00, 12:00, 14:00, 18:00 and 20:00.
    val presets = remember { listOf(9, 12, 14, 18, 20).map { LocalTime.of(it, 0) } }
    // 已有的几点不在预置里，就直接进自定义
    var picking by remember { mutableStateOf(time != null && !presets.contains(time)) }

    Label("哪天")
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Clearing the day also clears the time, so no time is left hanging on an undated item.
        if (!needTime) Choice("不定", day == null) { onDay(null); onTime(null) }
        // Index 0, 1 and 2 map to today, tomorrow and the day after. A pill is on only when day
        // equals that exact date.
        listOf("今天", "明天", "后天").forEachIndexed { i, label ->
            val mine = today.plusDays(i.toLong())
            Choice(label, day == mine) { onDay(mine) }
        }
        // 今天到后天以外的已选日期显示在这颗按钮上
        val shown = day?.takeIf { it.isBefore(today) || it.isAfter(today.plusDays(2)) }
        // For example, if day is today plus 5, this pill is on and shows that date as "M月d日". If
        // day is tomorrow, "明天" is on and this pill reads "选日期…". Past dates also land here.
        Choice(
            shown?.format(DateTimeFormatter.ofPattern("M月d日")) ?: "选日期…",
            on = shown != null,
        ) { pickDate = true }
    }

    // 选了哪天才有几点可谈——先不定截止日期的事项，时间无处可挂
    if (day != null) {
        Label("几点")
        if (needTime && time == null) {
            Text("强提醒需要具体到几点", color = c.accent, style = RsType.caption,
                modifier = Modifier.padding(bottom = 6.dp))
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Presets highlight only when not picking. For example, choosing 14:00 on the wheel
            // leaves "14:00" unlit and "自定义" lit until a preset is tapped.
            if (!needTime) Choice("不定几点", time == null && !picking) { onTime(null); picking = false }
            presets.forEach { t ->
                Choice(t.format(DateTimeFormatter.ofPattern("H:mm")), time == t && !picking) { onTime(t); picking = false }
            }
            Choice("自定义", picking) { picking = true }
        }
        // The effect is keyed on Unit, so it runs each time the custom panel enters composition,
        // not on every time change.
        AnimatedVisibility(picking) {
            // 还没选几点时先落到 9:00，和滚轮初值一致
            LaunchedEffect(Unit) { if (time == null) onTime(LocalTime.of(9, 0)) }
            // The wheel starts from the current time, or 9:00 when none is set, matching the value
            // the effect above pushes.
            WheelTimePicker(time?.hour ?: 9, time?.minute ?: 0, { h, m -> onTime(LocalTime.of(h, m)) }, Modifier.padding(top = 4.dp))
        }
    }

    // The dialog's state is created only while the dialog is open, so each opening starts from the
    // current day, or today.
    if (pickDate) {
        // M3 的日期轴落在 UTC 零点——转时区会漂到前一天，按 UTC 算
        val state = rememberDatePickerState(
            initialSelectedDateMillis = (day ?: today).atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli(),
        )
        // Confirming with no selection leaves day unchanged but still closes the dialog. A
        // selected value at UTC midnight maps back to the same calendar date whatever the device
        // zone.
        DatePickerDialog(
            onDismissRequest = { pickDate = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { ms ->
                        onDay(Instant.ofEpochMilli(ms).atZone(ZoneId.of("UTC")).toLocalDate())
                    }
                    pickDate = false
                }) { Text("好", color = c.accent) }
            },
            dismissButton = { TextButton(onClick = { pickDate = false }) { Text("取消", color = c.textSecondary) } },
        ) { DatePicker(state = state) }
    }
}

/** 约定提醒——全局设置，不是单条事项的属性。 */
@Composable
internal fun ReminderSheet(memory: MemoryRepository, onDismiss: () -> Unit) {
    val c = Rs.colors
    // Every control below writes a copy of r through setAppointmentReminders. The UI updates only
    // when this flow emits the new value.
    val r by memory.appointmentReminders.collectAsState()
    RsSheet(
        "约定提醒",
        "有时间的约定和待办会提前提醒你，和到期提醒走同一个地方（手机通知和推送通道）。",
        onDismiss,
    ) {
        // 强提醒所需功能的入口：显示还差几项没打开，点开去设置
        var fix by remember { mutableStateOf(false) }
        val ctx = LocalContext.current
        // 打开面板时现查一次，设置页关掉后再查一次
        val missing = remember(fix) { StrongSetup.missing(ctx) }
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                .background(c.background).springClick { fix = true }.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("强提醒需要打开的功能", color = c.text, style = RsType.body)
                // Zero missing items shows the good colour. Any other count shows the warning
                // colour with the number.
                Text(
                    if (missing == 0) "已经开好" else "还有 $missing 项没打开",
                    color = if (missing == 0) c.good else c.warning,
                    style = RsType.caption,
                )
            }
            Text("›", color = c.textTertiary, style = RsType.headline)
        }
        if (fix) StrongSetupSheet { fix = false }

        // 头一天晚上提醒：开关和几点
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("头一天晚上提醒", color = c.text, style = RsType.body)
                Text("第二天有什么安排，前一晚先说一声", color = c.textTertiary, style = RsType.caption)
            }
            // Toggling writes only eveningBefore. The chosen hour in eveningAt is kept while the
            // switch is off.
            Switch(
                r.eveningBefore,
                onCheckedChange = { memory.setAppointmentReminders(r.copy(eveningBefore = it)) },
                colors = SwitchDefaults.colors(checkedTrackColor = c.accent),
            )
        }
        if (r.eveningBefore) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // eveningAt is stored as minutes after midnight, so 21 writes 1260. A stored value
                // that is not 1200, 1260 or 1320 leaves no pill selected.
                listOf(20, 21, 22).forEach { h ->
                    Choice("$h:00", r.eveningAt == h * 60) {
                        memory.setAppointmentReminders(r.copy(eveningAt = h * 60))
                    }
                }
            }
        }

        Label("开始前")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // leadMinutes is nullable. null is the "no reminder" choice, and the others are
            // minutes before the start, for example 60 for "1 小时".
            listOf<Pair<Int?, String>>(
                null to "不提醒",
                15 to "15 分钟",
                30 to "30 分钟",
                60 to "1 小时",
                120 to "2 小时",
            ).forEach { (min, label) ->
                Choice(label, r.leadMinutes == min) { memory.setAppointmentReminders(r.copy(leadMinutes = min)) }
            }
        }
        Text("只定了哪天、没定几点的，只在头一天晚上提醒。", color = c.textTertiary, style = RsType.caption)
    }
}
