package app.garvimex.yuban

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.RsColors
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.Pill
import kotlin.text.isNullOrBlank

/*
 * Body of the approval card: the status row, request details, the result line
 * and the approve / reject controls.
 */
@Composable
private fun ColumnScope.AgentApprovalCardContent(
    request: ApprovalRequest,
    colors: RsColors,
    ui: ApprovalUi,
    detail: String?,
    statusText: String?,
    busy: Boolean,
    settled: Boolean,
    onApprove: () -> Unit,
    onReject: () -> Unit,
    onOpenAgent: (() -> Unit)?,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        StatusChip(request.sourceLabel, colors.warning)
        Spacer(Modifier.width(6.dp))
        // A null or blank detail is skipped, leaving only the chip and the status.
        if (!detail.isNullOrBlank()) {
            Text(detail, color = colors.textTertiary, maxLines = 1, style = RsType.caption)
        }
        // The weighted spacer pushes the status text to the far end of the row.
        Spacer(Modifier.weight(1f))
        if (statusText != null) {
            Text(
                statusText,
                color = if (statusText == "已过期") colors.critical else colors.textSecondary,
                style = RsType.caption,
            )
        }
    }

    YuBanRich(
        text = request.title,
        modifier = Modifier.padding(top = 8.dp),
        style = RsType.body.copy(fontWeight = FontWeight.Medium),
        color = colors.text,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
    if (request.impact.isNotBlank()) {
        YuBanRich(
            text = "影响面：" + request.impact,
            modifier = Modifier.padding(top = 6.dp),
            style = RsType.subhead,
            color = colors.textSecondary,
        )
    }
    // Action kind and request id share one line.
    if (request.kind.isNotBlank()) {
        // The request id appears only when kind is non-blank, because both share this line.
        Text(
            "动作类型 ${request.kind} · ${request.id}",
            modifier = Modifier.padding(top = 4.dp),
            color = colors.textTertiary,
            style = RsType.caption,
        )
    }

    // Inline result of the last approve / reject attempt, or a spinner while it runs.
    when (ui) {
        is ApprovalUi.Done -> {
            Text(
                ui.text,
                modifier = Modifier.padding(top = 8.dp),
                color = colors.good,
                style = RsType.caption,
            )
        }
        is ApprovalUi.Error -> {
            Text(
                ui.text,
                modifier = Modifier.padding(top = 8.dp),
                color = colors.critical,
                style = RsType.caption,
            )
        }
        is ApprovalUi.Busy -> {
            Row(
                modifier = Modifier.padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(12.dp),
                    color = colors.accent,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    if (ui.approve) "正在批准…" else "正在拒绝…",
                    color = colors.textSecondary,
                    style = RsType.caption,
                )
            }
        }
        // Idle adds no result line, so the buttons follow the details directly.
        ApprovalUi.Idle -> {}
    }

    // Approve is filled, reject is ghost; both ignore taps while busy or settled.
    Row(
        modifier = Modifier.padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The cast requires busy to be true only while ui is ApprovalUi.Busy; any other state
        // makes it throw. Only the button for the running action shows "处理中…", and the other keeps
        // its label.
        Pill(
            text = if (busy) (if ((ui as ApprovalUi.Busy).approve) "处理中…" else "批准") else "批准",
            filled = true,
            onClick = { if (!busy && !settled) onApprove() },
        )
        Pill(
            text = if (busy) (if ((ui as ApprovalUi.Busy).approve) "拒绝" else "处理中…") else "拒绝",
            filled = false,
            onClick = { if (!busy && !settled) onReject() },
        )
        if (onOpenAgent != null) {
            Text(
                "去该 Agent",
                modifier = Modifier
                    .ybPressable(onOpenAgent)
                    .padding(horizontal = 8.dp, vertical = 10.dp),
                color = colors.accent,
                style = RsType.caption,
            )
        }
    }
    // This note always shows, even after the request is settled.
    Text(
        "拒绝后任务落到「待你确认」，服务端会写一条审批审计；重复点击不会重复执行。",
        modifier = Modifier.padding(top = 8.dp),
        color = colors.textTertiary,
        style = RsType.caption,
    )
}
