/*
 * Edits quiet-time rules held by a `QuietSchedule`. The rules and the active rule are collected as
 * state, and every edit (switch, day chip, time, new rule, delete) goes back through the schedule.
 * The list then redraws from whatever the rules flow emits. Choosing a time takes two steps: a row
 * reports which end was tapped, this section stores the rule and that end in `picking`, and the
 * wheel sheet saves a copy of that stored rule with the new minute. Times are minutes from
 * midnight, and `clock` renders them as HH:mm.
 */
package app.garvimex.ui.verify

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.garvimex.capture.QuietRule
import app.garvimex.capture.QuietSchedule
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import java.time.DayOfWeek
import java.util.UUID

/**
 * 安静时段：每条规则一行（开关、起止时间、星期），可新增和删除；在时段内自动暂停聆听。
 */
@Composable
fun QuietSection(schedule: QuietSchedule) {
    val c = Rs.colors
    val rules by schedule.rules.collectAsState()
    val active by schedule.active.collectAsState()
    // The rule being edited and which end of it the time sheet sets.
    var picking by remember { mutableStateOf<Pair<QuietRule, Boolean>?>(null) }

    Section("安静时段") {
        RsCard(padding = PaddingValues(horizontal = 18.dp, vertical = 14.dp)) {
            // The banner shows only while a rule is active and names that rule.
            active?.let {
                Text(
                    "正在“${it.rule.name}”，聆听已暂停",
                    color = c.warning, style = RsType.subhead,
                    modifier = Modifier.padding(bottom = 10.dp),
                )
            }
            // The separator goes before every row except the first, so there is none above the
            // list or below the last rule.
            rules.forEachIndexed { index, rule ->
                if (index > 0) Box(Modifier.padding(vertical = 12.dp).fillMaxWidth().height(0.5.dp).background(c.separator))
                // `onPick` stores a snapshot of this rule. The sheet's save later copies from that
                // snapshot, not from the rules list.
                QuietRow(
                    rule,
                    onChange = schedule::save,
                    onPick = { start -> picking = rule to start },
                    onDelete = { schedule.delete(rule.id) },
                )
            }
            if (rules.isNotEmpty()) Box(Modifier.height(12.dp))
            // A new rule gets a random UUID id, a name one past the current count, and 12:00 to
            // 14:00 (720 to 840 minutes). With two rules the new one is 安静时段 3. After a deletion
            // the number can match an existing name.
            Pill("新增时段", false, onClick = {
                schedule.save(QuietRule(UUID.randomUUID().toString(), "安静时段 ${rules.size + 1}", 12 * 60, 14 * 60))
            })
        }
        Text(
            "时段内不录音，到点自动恢复；跨午夜的时段算在开始那天。",
            modifier = Modifier.padding(start = 4.dp, top = 10.dp, end = 4.dp),
            color = c.textTertiary, style = RsType.caption,
        )
    }

    // `start` true edits `startMinute` and false edits `endMinute`. Both dismissing and picking
    // clear `picking`, which removes the sheet.
    picking?.let { (rule, start) ->
        WheelTimeSheet(
            title = if (start) "开始时间" else "结束时间",
            minutes = if (start) rule.startMinute else rule.endMinute,
            onDismiss = { picking = null },
            onPick = { minute ->
                schedule.save(if (start) rule.copy(startMinute = minute) else rule.copy(endMinute = minute))
                picking = null
            },
        )
    }
}

/**
 * Stateless row. Every edit leaves as a whole copied `QuietRule` through `onChange`, and taps on
 * either time leave through `onPick` with true for the start.
 */
@Composable
private fun QuietRow(
    rule: QuietRule,
    onChange: (QuietRule) -> Unit,
    onPick: (start: Boolean) -> Unit,
    onDelete: () -> Unit,
) {
    val c = Rs.colors
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(rule.name, color = c.text, style = RsType.body)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(clock(rule.startMinute), color = c.accent, style = RsType.subhead, modifier = Modifier.springClick { onPick(true) })
                    Text("至", color = c.textTertiary, style = RsType.subhead)
                    Text(clock(rule.endMinute), color = c.accent, style = RsType.subhead, modifier = Modifier.springClick { onPick(false) })
                }
            }
            Switch(
                checked = rule.enabled, onCheckedChange = { onChange(rule.copy(enabled = it)) },
                colors = SwitchDefaults.colors(checkedTrackColor = c.accent),
            )
        }
        FlowRow(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // `DayOfWeek.entries` runs Monday to Sunday with `value` 1 to 7, so `DAYS[day.value -
            // 1]` pairs Monday with 一 and Sunday with 日.
            DayOfWeek.entries.forEach { day ->
                val on = day in rule.days
                Text(
                    DAYS[day.value - 1],
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(if (on) c.accent else c.background)
                        .springClick {
                            // The last day can't be taken away; a rule without days would never run.
                            val days = if (on) rule.days - day else rule.days + day
                            // For example, a rule on Monday only: tapping Monday gives an empty
                            // set, so nothing is saved and the chip stays on.
                            if (days.isNotEmpty()) onChange(rule.copy(days = days))
                        }
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    color = if (on) Color.White else c.textSecondary,
                    style = RsType.caption,
                )
            }
            // The built-in sleep rule stays; it can only be switched off.
            if (rule.id != QuietSchedule.SLEEP_ID) {
                Text(
                    "删除",
                    modifier = Modifier.springClick(onDelete).padding(horizontal = 10.dp, vertical = 5.dp),
                    color = c.critical, style = RsType.caption,
                )
            }
        }
    }
}

private val DAYS = listOf("一", "二", "三", "四", "五", "六", "日")

/**
 * For example, 750 minutes gives 750 / 60 = 12 and 750 % 60 = 30, shown as "12:30".
 */
private fun clock(minute: Int) = "%02d:%02d".format(minute / 60, minute % 60)
