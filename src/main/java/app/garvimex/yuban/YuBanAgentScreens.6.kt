package app.garvimex.yuban

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.RsCard

// Pressable summary card for one roster agent.
@Composable
private fun AgentSummaryCard(row: AgentRosterRow, onOpen: () -> Unit) {
    val colors = Rs.colors
    RsCard(
        padding = PaddingValues(18.dp),
        modifier = Modifier.ybPressable(onOpen)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the name and role column all the width the status chip leaves, so the
            // chip stays at the row's end and a long role is cut to one line with an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                Text(row.agent.name, style = RsType.headline, color = colors.text)
                // An empty or whitespace-only role shows the placeholder text instead of a blank
                // line.
                Text(
                    row.agent.persona.role.ifBlank { "未填写岗位" },
                    style = RsType.caption,
                    color = colors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
            StatusChip(agentStatusLabel(row.agent.status), statusColor(row.agent.status))
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.padding(top = 10.dp)
        ) {
            MetaTag(row.agent.permissionLabel)
            MetaTag(row.agent.tierLabel)
            // Both counts are always shown, even at zero.
            MetaTag("进行中 ${row.runningCount}")
            MetaTag("待确认 ${row.waitingCount}")
        }
        // With no last-activity time the line is left out entirely, so the card gets shorter
        // instead of showing an empty label.
        if (row.agent.lastActivityAt != null) {
            Text(
                "最近活动 ${row.agent.lastActivityAt.formatIso()}",
                style = RsType.caption,
                color = colors.textTertiary,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
        Text(
            "查看人设、工作区与审计",
            style = RsType.caption,
            color = colors.accent,
            modifier = Modifier.padding(top = 6.dp)
        )
    }
}
