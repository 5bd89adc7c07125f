package app.garvimex.ui.envsound

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garvimex.AppGraph
import app.garvimex.envsound.SegmentVerdict
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.springClick
import java.time.LocalDate

// A tappable summary row of flagged environment-sound segments that opens a sheet.
@Composable
fun EnvFlaggedRow(date: LocalDate) {
    if (!AppGraph.isEnvSoundReady) return
    val r = AppGraph.envSound
    val settings by r.settings.collectAsState()
    if (!settings.enabled) return
    // Keyed on date so the flow is rebuilt only when the date changes, and an empty initial list
    // hides the row until the first emission.
    val list by remember(date) { r.flagged(date) }.collectAsState(initial = emptyList())
    if (list.isEmpty()) return

    val colors = Rs.colors
    var sheet by remember { mutableStateOf(false) }

    // Restored segments no longer count as skipped; Skippable and Media segments are counted
    // whatever their restored flag.
    val skipped = list.count { it.verdict == SegmentVerdict.Skipped && !it.restored }
    val tip = list.count { it.verdict == SegmentVerdict.Skippable }
    val media = list.count { it.verdict == SegmentVerdict.Media }
    // With 2 Skipped (1 restored) and 3 Media this joins to two parts with " · ". If every part is
    // zero, such as all skipped segments restored, it falls back to the total count.
    val summary = listOfNotNull(
        if (skipped > 0) "已跳过 $skipped 段" else null,
        if (tip > 0) "可跳过 $tip 段" else null,
        if (media > 0) "疑似影视 $media 段" else null,
    ).ifEmpty { listOf("环境音 ${list.size} 段") }.joinToString(" · ")

    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.card)
            .springClick { sheet = true }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(colors.textTertiary))
        Spacer(Modifier.width(10.dp))
        Text(summary, Modifier.weight(1f), color = colors.textSecondary, style = RsType.subhead)
        Text("查看 ›", color = colors.accent, style = RsType.subhead.copy(fontWeight = FontWeight.Medium))
    }

    if (sheet) {
        // The sheet closes only through this callback.
        FlaggedSheet(r, list, { sheet = false })
    }
}
