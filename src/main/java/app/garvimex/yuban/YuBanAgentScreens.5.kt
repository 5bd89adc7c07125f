package app.garvimex.yuban

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType

@Composable
private fun AgentChipRow(
    rows: List<AgentRosterRow>,
    selectedId: String?,
    onSelect: (String?) -> Unit,
) {
    val c = Rs.colors
    // Counts tasks across all rows for the combined chip. Example: rows with 2 and 3 tasks give "5
    // 个任务".
    val totalActive = rows.sumOf { it.tasks.size }
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // "__all__" selects every agent
        AgentChip(
            name = "全部",
            detail = "$totalActive 个任务",
            selected = selectedId == null || selectedId == "__all__",
            paused = false,
            onClick = { onSelect("__all__") },
        )
        // The detail shows the live task count when the agent has tasks, otherwise its lifetime
        // total. The approval suffix is added only when waitingApproval > 0. Example: no tasks,
        // total 7, waiting 2 gives "共 7 个 · 待批 2".
        rows.forEach { row ->
            AgentChip(
                name = row.agent.name,
                detail = (if (row.tasks.isNotEmpty()) "${row.tasks.size} 个任务"
                else "共 ${row.agent.counts.total} 个") +
                    if (row.agent.counts.waitingApproval > 0)
                        " · 待批 ${row.agent.counts.waitingApproval}" else "",
                selected = selectedId == row.agent.id,
                paused = row.agent.isPaused,
                onClick = { onSelect(row.agent.id) },
            )
        }
        // The empty-state text sits after the combined chip, so that chip still shows when there
        // are no agents.
        if (rows.isEmpty()) {
            Text(
                "还没有 Agent", Modifier.padding(top = 12.dp),
                color = c.textTertiary, style = RsType.caption,
            )
        }
    }
}

@Composable
private fun AgentChip(
    name: String,
    detail: String,
    selected: Boolean,
    paused: Boolean,
    onClick: () -> Unit,
) {
    val c = Rs.colors
    // Clipping comes before the background so the fill is rounded. Padding comes after ybPressable
    // so the padded area lies inside the pressable bounds.
    Column(
        Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(if (selected) c.accent else c.card)
            .ybPressable(onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                name,
                style = RsType.subhead.copy(fontWeight = FontWeight.Medium),
                color = if (selected) Color.White else c.text,
                maxLines = 1,
            )
            // The marker and its spacer appear only for paused agents, so unpaused chips stay
            // narrower.
            if (paused) {
                Spacer(Modifier.width(5.dp))
                Text("停", style = RsType.caption,
                    color = if (selected) Color.White.copy(alpha = 0.8f) else c.warning)
            }
        }
        Text(
            detail,
            style = RsType.caption,
            color = if (selected) Color.White.copy(alpha = 0.85f) else c.textTertiary,
            maxLines = 1,
        )
    }
}
