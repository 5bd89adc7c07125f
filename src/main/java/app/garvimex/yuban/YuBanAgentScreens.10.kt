package app.garvimex.yuban

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.RsColors
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.Pill

// Card content of the agent detail screen: the agent's name, id line, status chip,
// pause toggle and a note.
@Composable
private fun ColumnScope.AgentDetailCard(
    colors: RsColors,
    summary: AgentSummary,
    store: YuBanAgentStore,
) {
    // 身份区：名字 + id + 状态
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives this column all width left over, which keeps the status chip at the
        // row's end even with a long name.
        Column(Modifier.weight(1f)) {
            Text(summary.name, style = RsType.largeTitle, color = colors.text)
            Text(
                "id ${summary.id} · 版本 ${summary.version} · ${summary.owner}",
                style = RsType.caption,
                color = colors.textTertiary,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        // Label and colour both derive from the same status.
        StatusChip(agentStatusLabel(summary.status), statusColor(summary.status))
    }
    // 唯一允许在手机上改的开关：暂停开关。
    Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The click lambda is remembered and rebuilt only when store or summary changes, so
        // togglePause always receives the current summary. The label flips with isPaused().
        Pill(if (summary.isPaused()) "恢复该 Agent" else "暂停该 Agent", selected = false, onClick = remember(store, summary) { { store.togglePause(summary) } })
    }
    Text(
        "人设与模型档只能在 PC 上改；手机上只有暂停开关。",
        style = RsType.caption,
        color = colors.textTertiary,
        modifier = Modifier.padding(top = 8.dp),
    )
}
