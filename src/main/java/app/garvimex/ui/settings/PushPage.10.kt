package app.garvimex.ui.settings

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garvimex.push.LinesMode
import app.garvimex.push.PushChannelStatus
import app.garvimex.push.PushKind
import app.garvimex.push.PushSubscription
import app.garvimex.push.RecordTrigger
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsColors
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.formatStamp
import app.garvimex.ui.verify.springClick

// === 自动推送 ===

@Composable
private fun KindTile(kind: PushKind, on: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val c: RsColors = Rs.colors
    val tint = kindColor(kind)
    val bg by animateColorAsState(
        if (on) tint.copy(alpha = 0.14f) else c.background, // 选中微着色
        label = "kindBg",
    )
    Column(
        modifier = modifier
            .springClick(onClick)
            .clip(RoundedCornerShape(14.dp))
            .background(bg)
            .then(if (on) Modifier.border(1.5.dp, tint, RoundedCornerShape(14.dp)) else Modifier)
            .padding(horizontal = 0.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(tint.copy(alpha = if (on) 1f else 0.85f)),
            contentAlignment = Alignment.Center,
        ) {
            // 代表色圆上放名字首字
            Text(
                text = shortName(kind).take(1),
                style = RsType.subhead.copy(fontWeight = FontWeight(600)),
                color = androidx.compose.ui.graphics.Color.White,
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            shortName(kind),
            style = RsType.caption.copy(fontWeight = FontWeight(500)),
            color = if (on) c.text else c.textSecondary,
            maxLines = 1,
        )
    }
}

/** 每种通道的代表色——选择格的底色、描边和首字圆用。 */
private fun kindColor(k: PushKind): androidx.compose.ui.graphics.Color = when (k) {
    PushKind.WeCom -> androidx.compose.ui.graphics.Color(0xFF4F86C6)
    PushKind.Feishu -> androidx.compose.ui.graphics.Color(0xFF3370FF)
    PushKind.DingTalk -> androidx.compose.ui.graphics.Color(0xFF1F7AE0)
    PushKind.MarkdownFolder -> androidx.compose.ui.graphics.Color(0xFF7C5CC4)
    PushKind.Webhook -> androidx.compose.ui.graphics.Color(0xFFB08A2E)
    PushKind.PushPlus -> androidx.compose.ui.graphics.Color(0xFF2E9C93)
    PushKind.ServerChan -> androidx.compose.ui.graphics.Color(0xFF7E68C2)
    PushKind.Telegram -> androidx.compose.ui.graphics.Color(0xFF2AA3DF)
    PushKind.Email -> androidx.compose.ui.graphics.Color(0xFFD0743C)
    PushKind.Notion -> androidx.compose.ui.graphics.Color(0xFF5F5A54)
}

/** 这个目的地会推什么，拼成一行。 */
private fun subscriptionLine(s: PushSubscription): String {
    val parts = mutableListOf<String>()
    if (s.summaries) parts += "摘要"
    if (s.reminders) parts += "提醒"
    if (s.records.isNotEmpty()) parts += "整理结果 ${s.records.size} 类"
    if (s.lines != LinesMode.Off) parts += "原话"
    // Trigger and full/incremental mode only apply to records and original lines. Summaries or
    // reminders alone produce no trigger text.
    if (s.records.isNotEmpty() || s.lines != LinesMode.Off) {
        // Times are minutes after midnight, sorted so the order they were entered in does not
        // matter. For example, [1230, 510] becomes "8:30、20:30 推".
        val t = when (val tr = s.trigger) {
            is RecordTrigger.Schedule ->
                tr.times.sorted().joinToString("、") { m -> "%d:%02d".format(m / 60, m % 60) } + " 推"
            is RecordTrigger.OnChange -> "有新内容就推"
            RecordTrigger.Manual -> "只手动推"
        }
        parts += t
        parts += if (s.incremental) "增量" else "全量"
    }
    // 什么都没勾也占一行，不让卡片空着
    return parts.ifEmpty { listOf("还没选推什么") }.joinToString(" · ")
}

/** 最近一次推送的状态。 */
@Composable
private fun StatusLine(status: PushChannelStatus) {
    val c = Rs.colors
    // Branch order matters. A push in progress hides the previous error, and an error hides the
    // last success time.
    val text = when {
        status.running -> "正在推送…"
        status.lastError != null -> "上次没推成功：" + status.lastError
        status.lastPushAt != null ->
            "上次 " + formatStamp(status.lastPushAt) + (status.lastResult?.let { " · $it" } ?: "")
        else -> "还没推过"
    }
    Text(
        text,
        style = RsType.subhead,
        color = if (status.lastError != null && !status.running) c.critical else c.textSecondary,
    )
}

/**
 * Minutes are always padded to two digits, so 545 becomes "9:05"; hours are not padded.
 */
private fun hm(m: Int): String = "%d:%02d".format(m / 60, m % 60)
