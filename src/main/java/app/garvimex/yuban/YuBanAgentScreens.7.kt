package app.garvimex.yuban

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.RsButton
import app.garvimex.ui.verify.RsButtonStyle
import app.garvimex.ui.verify.RsCard

// Small single-line pill label.
@Composable
private fun MetaTag(text: String) {
    val colors = Rs.colors
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(colors.background)
            .padding(horizontal = 9.dp, vertical = 4.dp),
    ) {
        Text(text, color = colors.textSecondary, style = RsType.caption, maxLines = 1)
    }
}

/**
 * Approval prompt for one request. The ui state decides whether the request is open, in progress
 * or finished.
 */
@Composable
fun AgentApprovalCard(
    request: ApprovalRequest,
    ui: ApprovalUi,
    highlight: Boolean = false,
    agentName: String? = null,
    onApprove: () -> Unit,
    onReject: () -> Unit,
    onOpenAgent: (() -> Unit)? = null,
) {
    val colors = Rs.colors
    // While Busy, both buttons are disabled and the approve button shows its loading state, so a
    // second tap cannot fire onApprove or onReject.
    val busy = ui is ApprovalUi.Busy
    // Only a Done state with settled set counts as finished. A Done state that is not settled
    // keeps both buttons and shows its message below the row.
    val settled = ui is ApprovalUi.Done && ui.settled
    // When this is null, no remaining-time text is shown.
    val remaining = request.remainingLabel()

    RsCard(
        contentPadding = PaddingValues(16.dp),
        containerColor = if (highlight) colors.accentSoft.copy(alpha = 0.55f) else null,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AgentGlyph(RoverAgent, size = 24.dp, glyph = 13.dp)
            Spacer(Modifier.width(9.dp))
            Text("审批 · ${riskWord(request.risk)}", color = colors.textPrimary, style = RsType.headline)
            Spacer(Modifier.weight(1f))
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(riskTint(request.risk, colors))
                    .padding(horizontal = 7.dp, vertical = 2.dp),
            ) {
                Text(
                    riskDot(request.risk),
                    color = riskColor(request.risk, colors),
                    style = RsType.caption.copy(fontWeight = FontWeight.SemiBold),
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(request.headline, color = colors.textPrimary, style = RsType.body)
        // A blank or whitespace-only agent name hides the whole "来自" line rather than showing an
        // empty name.
        val trimmedAgent = agentName?.trim()
        if (!trimmedAgent.isNullOrEmpty()) {
            Spacer(Modifier.height(4.dp))
            // The name becomes a tappable accent link with a trailing arrow only when onOpenAgent
            // is given. Otherwise it is plain secondary text.
            if (onOpenAgent != null) {
                Text(
                    "来自 $trimmedAgent ›",
                    color = colors.accent,
                    style = RsType.caption,
                    modifier = Modifier.clickable(onClick = onOpenAgent),
                )
            } else {
                Text("来自 $trimmedAgent", color = colors.textSecondary, style = RsType.caption)
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Once settled, the buttons give way to a plain "已处理" label, and the remaining-time
            // text is hidden too.
            if (!settled) {
                RsButton(
                    text = "拒绝",
                    onClick = onReject,
                    style = RsButtonStyle.Destructive,
                    leadingIcon = Icons.Rounded.Close,
                    enabled = !busy,
                    modifier = Modifier.weight(1f),
                )
                RsButton(
                    text = "交给智能体处理",
                    onClick = onApprove,
                    block = true,
                    loading = busy,
                    leadingIcon = Icons.Rounded.Check,
                    enabled = !busy,
                    modifier = Modifier.weight(1f),
                )
            } else {
                Text("已处理", color = colors.textSecondary, style = RsType.caption)
            }
            Spacer(Modifier.weight(1f))
            if (!settled && remaining != null) {
                Text(remaining, color = colors.textTertiary, style = RsType.mono)
            }
        }
        // Shows the message of a Done state that did not settle, beneath the buttons, which stay
        // usable.
        if (ui is ApprovalUi.Done && !ui.settled) {
            Spacer(Modifier.height(7.dp))
            Text(ui.message, color = colors.textSecondary, style = RsType.footnote)
        }
    }
}
