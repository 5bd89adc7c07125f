package app.garvimex.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import app.garvimex.push.AudioPush
import app.garvimex.push.FolderLayout
import app.garvimex.push.LinesMode
import app.garvimex.push.PushCapabilities
import app.garvimex.push.PushSubscription
import app.garvimex.push.RecordKind
import app.garvimex.push.RecordTrigger
import app.garvimex.ui.skills.Segments
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.springClick

/**
 * This editor draws one push subscription. Each control hands a modified copy to onChange, and
 * sections the channel can't support are left out entirely.
 */
@Composable
private fun SubscriptionEditor(
    subscription: PushSubscription,
    capabilities: PushCapabilities,
    isNew: Boolean,
    onChange: (PushSubscription) -> Unit,
) {
    val t = Rs.colors
    // Presets that need records are only offered when the channel supports them.
    val presets = buildList {
        // Phone notice needs no records, so it is offered on every channel.
        add("手机通知" to PushSubscription.phoneNotice)
        if (capabilities.records) {
            add("给智能体用" to PushSubscription.forAgents)
            add("完整归档" to PushSubscription.fullArchive)
        }
    }
    // Only shown when there is more than one preset to pick from.
    if (presets.size > 1) {
        Block(title = "一键模板", subtitle = "选了再细调，所有设置都能改") {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for ((label, preset) in presets) {
                    // Without incremental support on this channel, drop the preset's
                    // incremental settings so it can still match the current selection.
                    val aligned = if (!capabilities.incremental) preset.copy(
                        incremental = false,
                        fullCheckAt = null,
                    ) else preset
                    // A preset shows as selected only when the whole subscription equals it, so
                    // changing any single setting afterwards deselects every preset.
                    Choice(label, subscription == aligned) { onChange(aligned) }
                }
            }
        }
    }

    Block(title = "推什么", subtitle = null) {
        ToggleRow(
            "摘要",
            "每日回顾、每周回顾、技能卡片，生成后自动推",
            subscription.summaries,
        ) { onSummariesChanged(onChange, subscription, it) }
        ToggleRow(
            "提醒",
            "待办到期、标了重点 3 天没进展，到点推",
            subscription.reminders,
        ) { onRemindersChanged(onChange, subscription, it) }
        if (!capabilities.records) {
            // Push-only channel: no records to send.
            Text(
                "这种通道只能发短消息，推不了整理结果和原话；想给智能体读，用坚果云同步文件夹或自定义接口。",
                style = RsType.caption,
                color = t.textTertiary,
            )
        } else {
            SubLabel("整理结果（可多选）")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (kind in RecordKind.entries) {
                    Choice(kind.title, subscription.records.contains(kind)) {
                        onRecordKindToggled(onChange, subscription, kind)
                    }
                }
            }
            SubLabel("原话")
            // Both the labels and the selected index come from LinesMode.entries, so reordering
            // the enum keeps them in step. The same holds for AudioPush and FolderLayout below.
            Segments(
                options = LinesMode.entries.map { it.title },
                selectedIndex = subscription.lines.ordinal,
            ) { onLinesChanged(onChange, subscription, it) }
            // The context toggle and the plaintext warning only matter when lines are being
            // pushed.
            if (subscription.lines != LinesMode.Off) {
                ToggleRow(
                    "带上语音输入的上下文",
                    "语音输入时屏幕上的对话（别人的消息、AI 回复等）",
                    subscription.lineContext,
                ) { onLineContextChanged(onChange, subscription, it) }
                Text(
                    "原话会以明文推出去，注意保管；“只推我说的”只含声纹认出是你的话。",
                    style = RsType.caption,
                    color = t.warning,
                )
            }
        }
    }

    if (capabilities.audio) Block(
        title = "推录音",
        subtitle = "原始录音放进这个文件夹的“录音/日期/”下；只传不删，手机上的录音过期了云端照样保留",
    ) {
        Segments(
            options = AudioPush.entries.map { it.title },
            selectedIndex = subscription.audio.ordinal,
        ) { onAudioChanged(onChange, subscription, it) }
        // The upload details and the quota warning are hidden while audio push is off.
        if (subscription.audio != AudioPush.Off) {
            Text(
                if (subscription.audio == AudioPush.Speech) {
                    "转写好后再传，没人说话的、媒体、转写为空的不传"
                } else {
                    "录下就传，包括没人说话的片段"
                },
                style = RsType.caption,
                color = t.textTertiary,
            )
            ToggleRow(
                "附上原话",
                "每段录音配一个同名文字文件",
                subscription.audioWithText,
            ) { onAudioWithTextChanged(onChange, subscription, it) }
            ToggleRow(
                "只在连 WiFi 时传",
                "用流量时先攒着，连上 WiFi 再传",
                subscription.audioWifiOnly,
            ) { onAudioWifiOnlyChanged(onChange, subscription, it) }
            Text(
                "坚果云免费版每月只能上传 1 GB；“全部录音”一天几十 MB，一个月可能超，建议选“只推人声”。",
                style = RsType.caption,
                color = t.warning,
            )
        }
    }

    // Everything below concerns records and lines only, so timing, incremental, range and folder
    // settings are all hidden when the channel can't carry records or neither records nor lines
    // are selected.
    if (!capabilities.records || (subscription.records.isEmpty() && subscription.lines == LinesMode.Off)) return

    Block(title = "什么时候推", subtitle = "摘要生成后自动推、提醒到点推；下面只管整理结果和原话") {
        // Schedule times are stored as minutes since midnight, e.g. 21 * 60 = 1260 for 21:00; hm
        // turns them back into a clock label.
        val scheduleTimes = listOf(7, 9, 12, 15, 18, 21, 22, 23).map { it * 60 }
        Segments(
            options = listOf("有新内容就推", "按时间推", "只手动"),
            selectedIndex = when (subscription.trigger) {
                is RecordTrigger.OnChange -> 0
                is RecordTrigger.Schedule -> 1
                // Manual is a single object rather than a class, so it is matched directly instead
                // of with `is`.
                RecordTrigger.Manual -> 2
            },
        ) { onTriggerModeChanged(onChange, subscription, it) }
        // Binding the trigger to a val lets each branch read its own fields, such as minGapMinutes
        // or times, without a cast.
        when (val trigger = subscription.trigger) {
            is RecordTrigger.OnChange -> {
                SubLabel("两次之间至少隔")
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Gaps under an hour show as minutes, the rest as whole hours, e.g. 120
                    // becomes "2 小时". Every option from 60 up is a multiple of 60, so no remainder
                    // is lost.
                    for (minutes in listOf(15, 30, 60, 120, 240)) {
                        Choice(
                            if (minutes < 60) "$minutes 分钟" else "${minutes / 60} 小时",
                            trigger.minGapMinutes == minutes,
                        ) { onMinGapChanged(onChange, subscription, minutes) }
                    }
                }
            }
            is RecordTrigger.Schedule -> {
                SubLabel("每天这些时间推（可多选）")
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    for (minutes in scheduleTimes) {
                        // Selection is by exact minute value, so a stored time outside
                        // scheduleTimes is kept but never shown as a chip.
                        Choice(hm(minutes), trigger.times.contains(minutes)) {
                            onScheduleTimeToggled(trigger, minutes, onChange, subscription)
                        }
                    }
                }
                // Which days at all. Empty means "every day", so then all days show as selected.
                SubLabel("哪几天")
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Weekdays are numbered 1 to 7 starting with Monday, matching the order of
                    // these labels; Sunday is 7.
                    listOf("一", "二", "三", "四", "五", "六", "日").forEachIndexed { i, label ->
                        val weekday = i + 1
                        val lit = trigger.weekdays.isEmpty() || trigger.weekdays.contains(weekday)
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .clip(CircleShape)
                                .background(if (lit) t.accent else t.background)
                                .springClick {
                                    onWeekdayToggled(trigger, weekday, onChange, subscription)
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                label,
                                style = RsType.subhead,
                                color = if (lit) Color.White else t.textSecondary,
                            )
                        }
                    }
                }
            }
            RecordTrigger.Manual -> Text(
                "只在通道详情里点“现在推一次”时推。",
                style = RsType.caption,
                color = t.textSecondary,
            )
        }
    }

    if (capabilities.incremental) Block(title = "增量还是全量", subtitle = null) {
        Segments(
            options = listOf("增量（只推变化）", "全量（每次完整）"),
            selectedIndex = if (subscription.incremental) 0 else 1,
        ) { onIncrementalChanged(onChange, subscription, it) }
        // The full-check time only has meaning for incremental pushes; full pushes already send
        // everything each time.
        if (subscription.incremental) {
            SubLabel("每天全量校对一次，防止漏推")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Null means no daily full check. The others are minutes since midnight, e.g. 22 *
                // 60 = 1320 for 22:00.
                for (minutes in listOf<Int?>(null, 21 * 60, 22 * 60, 23 * 60)) {
                    Choice(
                        minutes?.let { hm(it) } ?: "不校对",
                        subscription.fullCheckAt == minutes,
                    ) { onFullCheckAtChanged(onChange, subscription, minutes) }
                }
            }
        }
    }

    Block(title = "范围", subtitle = null) {
        SubLabel("只推最近")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Null means no limit on how far back to push. A rangeDays value not in this list
            // leaves no chip selected.
            for (days in listOf<Int?>(7, 30, 90, 365, null)) {
                Choice(
                    days?.let { "$it 天" } ?: "不限",
                    subscription.rangeDays == days,
                ) { onRangeDaysChanged(onChange, subscription, days) }
            }
        }
        ToggleRow(
            "排除电视、视频等媒体",
            "外放的剧、视频不推",
            subscription.excludeMedia,
        ) { onExcludeMediaChanged(onChange, subscription, it) }
        // Backfill only applies the first time a channel is turned on, so the choice is offered
        // only while the subscription is new.
        if (isNew) {
            SubLabel("第一次开启时，补推以前的")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Zero days means only new content from today on, and null means backfill
                // everything.
                for ((label, days) in listOf("从今天开始" to 0, "最近 30 天" to 30, "全部" to null)) {
                    Choice(label, subscription.backfillDays == days) {
                        onBackfillDaysChanged(onChange, subscription, days)
                    }
                }
            }
        }
    }

    if (capabilities.folder) Block(title = "文件怎么放", subtitle = null) {
        Segments(
            options = FolderLayout.entries.map { it.title },
            selectedIndex = subscription.layout.ordinal,
        ) { onLayoutChanged(onChange, subscription, it) }
        Text(
            if (subscription.layout == FolderLayout.ByCategory) {
                "重点、待办、灵感、决定各一个汇总文件，再加每天一个文件；适合给智能体读。"
            } else {
                "只按天放，每天一个文件写全当天内容；适合归档。"
            },
            style = RsType.caption,
            color = t.textTertiary,
        )
    }
}
