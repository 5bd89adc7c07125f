/*
 * Small helpers shared by the mail, message, reminder and task screens. formatIso turns ISO text
 * into the short "M月d日 HH:mm" form in the device zone through `dayFormat`. statusColor and
 * failureAdvice map status strings and error classes to a theme color or an advice line. The
 * composables (status chip, empty block, page header, task card, local image, approval card) hold
 * no state of their own beyond a remembered bitmap or coroutine scope. TaskCard joins several of
 * them: StatusChip coloured by statusColor, and a time formatted by formatIso.
 */
package app.garvimex.yuban

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.Pill
import app.garvimex.ui.verify.RsCard
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/** 卡片与列表共用的小部件：状态标签、空态、任务卡、本地图片等。 */

/** Day and minute in the device zone, e.g. "5月3日 14:08". */
internal val dayFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("M月d日 HH:mm")

/** An ISO-8601 time shown in the device zone; null or unparsable text is shown as it is. */
internal fun formatIso(value: String?): String {
    // When isoMillisOrNull gives null, the input is returned unchanged, and a null input becomes
    // "".
    val millis = isoMillisOrNull(value) ?: return value.orEmpty()
    return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(dayFormat)
}

/** Color for a task, agent or approval status. */
@Composable
internal fun statusColor(status: String): Color {
    val c = Rs.colors
    // Statuses fall into three groups, and anything not listed gets the accent color. Example:
    // "waiting_approval" is shown as a warning, and an unknown "queued" in accent.
    return when (status) {
        "succeeded", "active" -> c.good
        "failed", "cancelled", "stopped", "archived", "denied", "rejected", "expired" -> c.critical
        "waiting_input", "waiting_approval", "paused", "pending" -> c.warning
        else -> c.accent
    }
}

/** What to do after a failed load, by failure class. */
internal fun failureAdvice(kind: ErrorKind): String = when (kind) {
    ErrorKind.NoToken -> "到设置里填入煜办地址和令牌后再试。"
    ErrorKind.Unauthorized -> "令牌无效或已过期，到设置里重新填写。"
    ErrorKind.Network -> "检查网络和服务地址，稍后重试。"
    ErrorKind.Http -> "服务端暂时出错，稍后重试。"
}

@Composable
internal fun StatusChip(text: String, color: Color) {
    // The background is the same color at 14% alpha, so the text and its pill share one hue.
    Box(
        Modifier
            .clip(CircleShape)
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = 9.dp, vertical = 3.dp),
    ) {
        Text(text, color = color, style = RsType.caption.copy(fontWeight = FontWeight.Medium))
    }
}

/** 空态 / 失败态：标题、说明和一个可选动作。 */
@Composable
internal fun EmptyBlock(title: String, detail: String, action: String? = null, onAction: (() -> Unit)? = null) {
    val c = Rs.colors
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = c.text, style = RsType.headline)
        Spacer(Modifier.height(6.dp))
        Text(detail, color = c.textSecondary, style = RsType.subhead)
        // The action pill is shown only when both a label and a handler are given; either one
        // alone is ignored.
        if (action != null && onAction != null) {
            Spacer(Modifier.height(14.dp))
            Pill(action, filled = true, onClick = onAction)
        }
    }
}

/** 页头：标题、副标题和设置入口。 */
@Composable
internal fun PageHeader(title: String, subtitle: String, onSettings: () -> Unit) {
    val c = Rs.colors
    Row(Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = c.text, style = RsType.largeTitle)
            Text(subtitle, color = c.textSecondary, style = RsType.caption)
        }
        // The "设置" text is the only pressable part of the header, padded to give a larger touch
        // area.
        Text(
            "设置",
            modifier = Modifier.ybPressable(onSettings).padding(8.dp),
            color = c.accent,
            style = RsType.subhead,
        )
    }
}

/** 一张任务卡：标题、状态、摘要和更新时间；选择模式下带勾选标记。 */
@Composable
internal fun TaskCard(
    task: TaskItem,
    selecting: Boolean = false,
    selected: Boolean = false,
    onClick: () -> Unit,
    onLongClick: ((Rect) -> Unit)? = null,
) {
    val c = Rs.colors
    RsCard(
        modifier = Modifier.ybPressable(onClick, onLongClick),
        padding = PaddingValues(16.dp),
        color = if (selected) c.accentSoft else null,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // In selection mode a filled or hollow marker shows the selected state, next to the
            // tint from `accentSoft`.
            if (selecting) {
                Text(if (selected) "●" else "○", color = c.accent, style = RsType.headline)
                Spacer(Modifier.width(8.dp))
            }
            // A blank title falls back to the label for the task's kind.
            Text(
                task.title.ifBlank { taskKindLabel(task.kind) },
                modifier = Modifier.weight(1f),
                color = c.text,
                style = RsType.headline,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            StatusChip(task.statusLabel, statusColor(task.status))
        }
        // The question is used only while the task waits for input; otherwise the first non-null
        // of result, error and prompt is shown. Example: status "waiting_input" with a null
        // question falls through to `result`.
        val summary = task.question.takeIf { task.status == "waiting_input" }
            ?: task.result ?: task.error ?: task.prompt
        if (summary.isNotBlank()) {
            Text(
                summary,
                modifier = Modifier.padding(top = 6.dp),
                color = c.textSecondary,
                style = RsType.subhead,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Shows the next run time when there is one, else the last update, else the creation time;
        // with all three null the line is left out.
        val time = task.nextRunAt ?: task.updatedAt ?: task.createdAt
        if (time != null) {
            Text(formatIso(time), modifier = Modifier.padding(top = 6.dp), color = c.textTertiary, style = RsType.caption)
        }
    }
}

/** Adds or removes [id] in the selection. */
internal fun toggleTodoSelection(selected: SnapshotStateList<String>, id: String) {
    // `remove` returns false when the id was absent, and only then is it added, so each call flips
    // membership and the list never holds an id twice.
    if (!selected.remove(id)) selected.add(id)
}

/** 手机本地的一张图片；读不出来时显示占位块。 */
@Composable
internal fun LocalImage(path: String, modifier: Modifier = Modifier) {
    // Decoding is remembered per path, so it reruns only when the path changes. A thrown exception
    // or a null bitmap both lead to the placeholder.
    val bitmap = remember(path) { runCatching { BitmapFactory.decodeFile(path) }.getOrNull() }
    if (bitmap != null) {
        Image(
            bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = modifier.clip(RoundedCornerShape(14.dp)),
            contentScale = ContentScale.Crop,
        )
    } else {
        // The placeholder uses the same rounded clip and the caller's modifier, so it takes the
        // image's place in the layout.
        Box(modifier.clip(RoundedCornerShape(14.dp)).background(Rs.colors.background), contentAlignment = Alignment.Center) {
            Text("图片不可用", color = Rs.colors.textTertiary, style = RsType.caption)
        }
    }
}

/** 审批卡：标题、影响面、可选意见，批准或拒绝。 */
@Composable
internal fun ApprovalCard(
    approval: ApprovalRequest,
    busy: Boolean,
    draft: MutableState<String>,
    onDecide: suspend (decision: String, comment: String) -> Unit,
    ui: ApprovalUi = ApprovalUi.Idle,
) {
    // `draft` is owned by the caller, so typed comments survive recomposition and can be read by
    // whatever calls `onDecide`.
    val c = Rs.colors
    val scope = rememberCoroutineScope()
    RsCard(padding = PaddingValues(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusChip(approval.sourceLabel, c.warning)
            Spacer(Modifier.weight(1f))
            // The remaining-time caption is shown only when `remainingLabel()` gives a value.
            approval.remainingLabel()?.let { Text(it, color = c.textTertiary, style = RsType.caption) }
        }
        Text(approval.title, modifier = Modifier.padding(top = 8.dp), color = c.text, style = RsType.body)
        if (approval.impact.isNotBlank()) {
            Text("影响面：" + approval.impact, modifier = Modifier.padding(top = 4.dp), color = c.textSecondary, style = RsType.subhead)
        }
        // The store's result for this approval; a settled one takes no further decision.
        if (ui is ApprovalUi.Done) Text(ui.text, modifier = Modifier.padding(top = 8.dp), color = c.good, style = RsType.caption)
        if (ui is ApprovalUi.Error) Text(ui.text, modifier = Modifier.padding(top = 8.dp), color = c.critical, style = RsType.caption)
        // Once settled, the card stops after the result line, so neither the comment field nor the
        // buttons are drawn.
        if (ui is ApprovalUi.Done && ui.settled) return@RsCard
        BasicTextField(
            value = draft.value,
            onValueChange = { draft.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(c.background)
                .padding(10.dp),
            textStyle = RsType.subhead.copy(color = c.text),
            decorationBox = { field ->
                if (draft.value.isEmpty()) Text("意见（可选）", color = c.textTertiary, style = RsType.subhead)
                field()
            },
        )
        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both pills check this, so while the caller's `busy` or the store's Busy state holds,
            // taps launch nothing. Only the approve pill changes its label while working.
            val working = busy || ui is ApprovalUi.Busy
            Pill(if (working) "处理中…" else "批准", filled = true) {
                // The decision is passed as the string "approve" or "reject", together with the
                // current comment text.
                if (!working) scope.launch { onDecide("approve", draft.value) }
            }
            Pill("拒绝", filled = false) {
                if (!working) scope.launch { onDecide("reject", draft.value) }
            }
        }
    }
}
