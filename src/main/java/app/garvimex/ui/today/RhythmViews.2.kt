package app.garvimex.ui.today

import android.content.Context
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.garvimex.AppGraph
import app.garvimex.digest.MemoryEvent
import app.garvimex.envsound.EnvSpan
import app.garvimex.skills.SkillCard
import app.garvimex.transcribe.TranscriptLine
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.verify.RsCard
import kotlinx.coroutines.flow.flowOf
import java.time.LocalDate

// The rhythm card: built from the day's events and lines, with filter, hour,
// people, meetings and environment callbacks. Renders nothing when the day has
// no rhythm.
@Composable
fun RhythmCard(
    events: List<MemoryEvent>, lines: List<TranscriptLine>, date: LocalDate,
    pendingSegments: Int,
    onFilter: (TimelineFilter) -> Unit,
    onHour: (Int) -> Unit,
    onOpen: (MemoryEvent) -> Unit,
    onPeople: () -> Unit = {},
    meetings: List<SkillCard> = emptyList(),
    onMeetings: (List<SkillCard>) -> Unit = {},
    onEnv: (EnvSpan) -> Unit = {},
) {
    val rs = Rs.colors
    // pendingSegments is still accepted but unused here; the recap line stays empty.
    val recap = ""

    // A null rhythm returns before anything else is composed, so the card takes no space. The
    // result is recomputed only when events or lines change.
    val rhythm = remember(events, lines) { dayRhythm(events, lines) } ?: return

    // A learned baseline to compare against, or null. Guarded so the card
    // still renders when the rhythm store isn't ready.
    val baseline = remember(date) {
        // Keyed on date, so the flow is rebuilt only for a new day. Until it emits, the baseline
        // is null.
        if (AppGraph.isRhythmReady) AppGraph.rhythm.baseline(date) else flowOf(null)
    }.collectAsState(initial = null)
    // An empty rule list stands in while the quiet schedule is not ready.
    val quietRules = if (AppGraph.isQuietScheduleReady) {
        AppGraph.quietSchedule.rules.collectAsState().value
    } else {
        emptyList()
    }
    val ctx = LocalContext.current
    val prefs = ctx.getSharedPreferences("ui", Context.MODE_PRIVATE)
    // Collapsed state of the rhythm, initially read from the "ui" preferences.
    val collapsed = remember { mutableStateOf(prefs.getBoolean("rhythmCollapsed", false)) }
    // Size changes of the card animate with a medium-low stiffness spring rather than jumping.
    val noStaggeredChildEnterAnimation = Modifier.animateContentSize(
        animationSpec = spring(stiffness = Spring.StiffnessMediumLow),
    )
    RsCard(
        modifier = noStaggeredChildEnterAnimation,
        contentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 10.dp, bottom = 6.dp),
    ) {
        // this is the receiver of the RsCard content lambda, passed on explicitly.
        RhythmCardContent(
            prefs,
            rhythm,
            rs,
            collapsed,
            recap,
            meetings,
            onPeople,
            onFilter,
            onMeetings,
            baseline,
            date,
            quietRules,
            onHour,
            onEnv,
            this
        )
    }
}
