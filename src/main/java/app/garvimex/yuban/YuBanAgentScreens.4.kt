package app.garvimex.yuban

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.RsCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun LazyItemScope.agentRosterBannerItem(
    text: String,
    state: AgentRosterState.Ready,
    store: YuBanAgentStore,
) = BannerRow(
    text = text,
    canRetry = state.offline || state.legacy,
    onRetry = { store.refresh() },
)

@Composable
private fun LazyItemScope.agentRosterRowItem(row: AgentRosterRow, onOpenAgent: (String) -> Unit) =
    AgentSummaryCard(row) { onOpenAgent(row.agent.id) }

@Composable
private fun LazyItemScope.agentRosterSectionItem(title: String, rows: List<AgentRosterRow>) =
    SectionLabel(title, rows.size)

private fun agentRosterRejectAction(
    store: YuBanAgentStore,
    request: ApprovalRequest,
    scope: CoroutineScope,
    pendingReject: MutableState<ApprovalRequest?>,
    feedback: SnackbarHostState,
    reason: String,
) {
    // The pending request is cleared before the reject starts, so the same request is not held as
    // pending after it has been rejected.
    pendingReject.value = null
    store.startReject(request, reason)
    // showSnackbar suspends until the snackbar is dismissed, so it runs in its own coroutine and
    // this action returns at once.
    scope.launch {
        feedback.showSnackbar("已拒绝，拒绝理由将回传给智能体。")
    }
}

/** 离线 / 历史契约提示条，可带重试。 */
@Composable
private fun BannerRow(text: String, canRetry: Boolean, onRetry: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Rs.colors.warning.copy(alpha = 0.12f))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the message all remaining width, keeping the retry link at the row's
        // end.
        Text(text, modifier = Modifier.weight(1f), color = Rs.colors.warning, style = RsType.caption)
        if (canRetry) Text(
            "重试",
            modifier = Modifier.ybPressable(onRetry).padding(horizontal = 8.dp, vertical = 4.dp),
            color = Rs.colors.accent,
            style = RsType.caption.copy(fontWeight = FontWeight.Medium),
        )
    }
}

/** 智能体卡片骨架：标题行 + 两行描述。 */
@Composable
internal fun AgentCardSkeleton() {
    RsCard(contentPadding = PaddingValues(16.dp)) {
        // Each corner radius is half the bar height (14dp → 7dp, 11dp → about 6dp), so the bars
        // render as pills.
        Box(
            Modifier
                .fillMaxWidth(0.45f)
                .height(14.dp)
                .clip(RoundedCornerShape(7.dp))
                .background(Rs.colors.background),
        )
        Spacer(Modifier.height(10.dp))
        Box(
            Modifier
                .fillMaxWidth(0.75f)
                .height(11.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Rs.colors.background),
        )
        Spacer(Modifier.height(6.dp))
        Box(
            Modifier
                .fillMaxWidth(0.6f)
                .height(11.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Rs.colors.background),
        )
    }
}
