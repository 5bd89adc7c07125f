package app.garvimex.ui.items

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garvimex.transcribe.TranscriptLine
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.formatClock
import app.garvimex.ui.verify.springClick

/** Clickable header of the transcript lines; the arrow turns a quarter when expanded. */
@Composable
private fun LinesHeader(
    count: Int,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    val colors = Rs.colors
    // The arrow springs from 0° to 90° as the section expands, so "›" ends pointing down.
    val arrow by animateFloatAsState(
        if (expanded) 90f else 0f,
        spring(stiffness = 400f),
        label = "lines",
    )
    RsCard(
        modifier = Modifier.springClick(onToggle),
        padding = PaddingValues(horizontal = 18.dp, vertical = 14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("原话", color = colors.text, style = RsType.body.copy(fontWeight = FontWeight.SemiBold))
            Spacer(Modifier.width(8.dp))
            Text("$count 句", color = colors.textTertiary, style = RsType.subhead)
            // The weighted spacer takes the leftover width, pinning the arrow to the right edge.
            Spacer(Modifier.weight(1f))
            Text(
                "›",
                color = colors.textTertiary,
                style = RsType.title,
                modifier = Modifier.rotate(arrow),
            )
        }
    }
}

/** One transcript line: its start time beside the optional speaker name and the text. */
@Composable
private fun LineRow(line: TranscriptLine) {
    val colors = Rs.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            formatClock(line.startAt),
            color = colors.textTertiary,
            style = RsType.caption,
            modifier = Modifier.widthIn(min = 44.dp).padding(top = 2.dp),
        )
        Column(modifier = Modifier.weight(1f)) {
            // A null speaker name adds no name line, leaving the text at the top of the column.
            line.speakerName?.let {
                Text(
                    it,
                    color = if (it == "我") colors.accent else colors.textSecondary,
                    style = RsType.caption.copy(fontWeight = FontWeight.Medium),
                )
            }
            Text(line.text, color = colors.text, style = RsType.body)
        }
    }
}
