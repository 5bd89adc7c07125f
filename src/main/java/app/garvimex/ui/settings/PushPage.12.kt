package app.garvimex.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.garvimex.push.AudioPush
import app.garvimex.push.FolderLayout
import app.garvimex.push.LinesMode
import app.garvimex.push.PushSubscription
import app.garvimex.push.RecordKind
import app.garvimex.push.RecordTrigger
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType

private fun subscriptionEditorLambda2_0_0(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    value: Boolean,
) {
    onChange(old.copy(page = value))
}

private fun subscriptionEditorLambda2_1_0(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    value: Boolean,
) {
    onChange(old.copy(record = value))
}

private fun subscriptionEditorLambda2_2_0_0_0(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    kind: RecordKind,
) {
    val next =
        if (old.records.contains(kind)) {
            old.records - kind
        } else {
            old.records + kind
        }
    onChange(old.copy(records = next))
}

private fun subscriptionEditorLambda2_4_0(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    index: Int,
) {
    // The index must follow LinesMode declaration order. An out-of-range index throws.
    onChange(old.copy(maxLines = LinesMode.entries[index]))
}

private fun subscriptionEditorLambda2_5_0(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    value: Boolean,
) {
    onChange(old.copy(emptyBox = value))
}

private fun subscriptionEditorLambda3_1_0(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    index: Int,
) {
    // The index must follow AudioPush declaration order. An out-of-range index throws.
    onChange(old.copy(audio = AudioPush.entries[index]))
}

private fun subscriptionEditorLambda3_2_0(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    value: Boolean,
) {
    onChange(old.copy(contentPush = value))
}

private fun subscriptionEditorLambda3_3_0(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    value: Boolean,
) {
    onChange(old.copy(contentHeader = value))
}

private fun subscriptionEditorLambda5_0_0(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    index: Int,
) {
    // Reselecting the current mode keeps its existing settings. Only a switch from another mode
    // applies the defaults: separatorRule 30, or a single time of 22 * 60 = 1320. Index 2 and any
    // other index give Manual.
    val nextTrigger =
        when (index) {
            0 ->
                (old.trigger as? RecordTrigger.OnChange)
                    ?: RecordTrigger.OnChange(separatorRule = 30)
            1 ->
                (old.trigger as? RecordTrigger.Schedule)
                    ?: RecordTrigger.Schedule(times = listOf(22 * 60))
            else -> RecordTrigger.Manual
        }
    onChange(old.copy(trigger = nextTrigger))
}

private fun subscriptionEditorLambda5_1_0_0_0(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    rule: Int,
) {
    onChange(old.copy(trigger = RecordTrigger.OnChange(separatorRule = rule)))
}

private fun subscriptionEditorLambda5_2_1_0_0(
    trigger: RecordTrigger,
    minute: Int,
    onTrigger: (PushSubscription) -> Unit,
    old: PushSubscription,
) {
    // This cast throws unless the current trigger is a Schedule, so only call it while the
    // Schedule mode is shown.
    val sch = trigger as RecordTrigger.Schedule
    val next =
        if (sch.times.contains(minute)) {
            sch.times - minute
        } else {
            sch.times + minute
        }
    // Removing the last time is ignored, so a schedule never ends up with no times. Sorting keeps
    // the stored list ascending whatever order times were tapped.
    if (next.isNotEmpty()) {
        onTrigger(old.copy(trigger = sch.copy(times = next.sorted())))
    }
}

private fun subscriptionEditorLambda5_3_0_0_0(
    trigger: RecordTrigger,
    day: Int,
    onTrigger: (PushSubscription) -> Unit,
    old: PushSubscription,
) {
    val sch = trigger as RecordTrigger.Schedule
    val all = (1..7).toSet()
    // An empty weekday set means every day, so expand it to all seven first. Otherwise tapping day
    // 3 from "everyday" would store {3} instead of {1,2,4,5,6,7}.
    val cur = sch.weekdays.ifEmpty { all }
    val nxt = if (cur.contains(day)) cur - day else cur + day
    // Deselecting the only remaining day is ignored, so a schedule always keeps at least one
    // weekday.
    if (nxt.isNotEmpty()) {
        // All 7 selected ≡ every day; store as empty set (the "everyday" sentinel).
        val stored = if (nxt.size == 7) emptySet() else nxt
        onTrigger(old.copy(trigger = sch.copy(weekdays = stored)))
    }
}

private fun subscriptionEditorLambda6_0_0(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    index: Int,
) {
    // Only index 0 turns merging on; every other index turns it off.
    onChange(old.copy(mergeGroups = index == 0))
}

private fun subscriptionEditorLambda6_1_1_1_0(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    v: Int?,
) {
    // A null value is stored as given, clearing the gap.
    onChange(old.copy(mergeGapMinutes = v))
}

private fun subscriptionEditorLambda7_0_0_1_0(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    v: Int?,
) {
    onChange(old.copy(quietWindow = v))
}

private fun subscriptionEditorLambda7_1_0(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    value: Boolean,
) {
    onChange(old.copy(urgentBypasses = value))
}

private fun subscriptionEditorLambda7_2_0_0_0(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    v: Int?,
) {
    onChange(old.copy(dailyCap = v))
}

private fun subscriptionEditorLambda8_1_0(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    index: Int,
) {
    // The index must follow FolderLayout declaration order. An out-of-range index throws.
    onChange(old.copy(folderLayoutOverride = FolderLayout.entries[index]))
}

@Composable
private fun Block(
    title: String,
    desc: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = Rs.colors
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(c.background)
                .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            title,
            color = c.text,
            style =
                RsType.body.copy(
                    fontWeight = FontWeight.SemiBold,
                ),
        )
        // With no description, no caption row is added, so the content sits directly under the
        // title.
        if (desc != null) {
            Text(
                desc,
                color = c.textTertiary,
                style = RsType.caption,
            )
        }
        content()
    }
}

@Composable
private fun SubLabel(text: String) {
    val c = Rs.colors
    Text(
        text,
        color = c.textSecondary,
        style =
            RsType.caption.copy(
                fontWeight = FontWeight.Medium,
            ),
        modifier = Modifier.padding(top = 2.dp),
    )
}
