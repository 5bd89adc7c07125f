package app.garvimex.ui.today

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garvimex.digest.RhythmBaseline
import app.garvimex.ui.theme.RsColors
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.springClick
import java.time.LocalDate

// Body of the rhythm card: the tappable header row, the folding button,
// the four stat counters and the hourly bars.
@Composable
private fun ColumnScope.RhythmCardBody(
    preferences: SharedPreferences,
    rhythm: DayRhythm,
    colors: RsColors,
    expanded: MutableState<Boolean>,
    dayTag: String,
    meetings: List<MeetingEvent>,
    onPeopleClick: () -> Unit,
    onFilterClick: (TimelineFilter) -> Unit,
    onMeetingsClick: (List<MeetingEvent>) -> Unit,
    baseline: State<RhythmBaseline?>,
    rhythmDate: LocalDate,
    quietRules: List<QuietRule>,
    onHourClick: (Int) -> Unit,
    onWearClick: (EnvSpan) -> Unit,
) {
    // Header row: tappable toggle for the whole thing.
    val onHeaderClick: () -> Unit = remember(preferences) {
        {
            // Reads the flag at tap time, so the remembered lambda always flips the current value
            // and the next launch restores it.
            val next = !expanded.value
            expanded.value = next
            preferences.edit().putBoolean("today_rhythm_card_expanded", next).apply()
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth().springClick(onHeaderClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "今日节奏$dayTag",
            color = colors.textTertiary,
            style = RsType.caption.copy(fontWeight = FontWeight.Medium),
        )
        // With the flag set, the counters and mini bars sit in the header and the body below stops
        // after this row.
        if (expanded.value && rhythm.speechMinutes >= 5) {
            Text(
                "  提到 ${rhythm.people} 人 · 灵感 ${rhythm.ideas} · 待办 ${rhythm.withItems} · 会议 ${meetings.size}",
                color = colors.text,
                style = RsType.subhead.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            MiniBars(rhythm, Modifier.padding(end = 8.dp).size(width = 64.dp, height = 16.dp))
        } else {
            // Keeps the fold button pushed to the end when the header shows only the caption.
            Spacer(Modifier.weight(1f))
        }
        // Under five speech minutes there is no fold button, but a header tap still flips and
        // saves the flag; it shows once the day passes the threshold.
        if (rhythm.speechMinutes >= 5) {
            FoldButton(expanded.value)
        }
    }

    // Three cases: flag set with enough speech renders nothing more; under five minutes renders
    // only the summary line; otherwise the full counters and bars follow.
    if (expanded.value || rhythm.speechMinutes < 5) {
        // Folded: the header already carries the summary. Too quiet for stats: show the single summary line.
        if (rhythm.speechMinutes >= 5) return@RhythmCardBody
        Spacer(Modifier.height(4.dp))
        Text(
            "今天说话 ${rhythm.speechMinutes} 分钟 · ${rhythm.events} 件事",
            color = colors.textSecondary,
            style = RsType.subhead,
        )
        return@RhythmCardBody
    }

    Spacer(Modifier.height(6.dp))
    Row(
        modifier = Modifier.fillMaxWidth().padding(end = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Only the people count is compared with the baseline; before a baseline loads it gets
        // null.
        Stat(
            "提到", rhythm.people, "人", compare(rhythm.people, baseline.value?.people),
            Modifier.weight(1f)
        ) {
            // Zero counts ignore taps so an empty list or filter never opens.
            if (rhythm.people > 0) onPeopleClick()
        }
        Stat("灵感", rhythm.ideas, "条", null, Modifier.weight(1f)) {
            if (rhythm.ideas > 0) onFilterClick(TimelineFilter.Ideas)
        }
        Stat("待办", rhythm.withItems, "个", null, Modifier.weight(1f)) {
            if (rhythm.withItems > 0) onFilterClick(TimelineFilter.HasItems)
        }
        Stat("会议", meetings.size, "场", null, Modifier.weight(1f)) {
            if (meetings.isNotEmpty()) onMeetingsClick(meetings)
        }
    }
    Spacer(Modifier.height(12.dp))
    Box(Modifier.padding(end = 6.dp), Alignment.TopStart) {
        HourBars(rhythm, rhythmDate, quietRules, onHourClick, onWearClick)
    }
}
