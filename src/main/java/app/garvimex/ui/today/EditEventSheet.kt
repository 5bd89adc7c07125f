/*
 * Shows a bottom sheet that edits a memory event's title, summary and points on local copies, so
 * the event itself stays untouched until saving. Each field is capped in length as the user types,
 * and points can be added, edited or removed. Saving passes trimmed values to onSave and then
 * closes the sheet through onDismiss.
 */
package app.garvimex.ui.today

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.garvimex.digest.MemoryEvent
import app.garvimex.ui.items.Label
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.RsSheet
import app.garvimex.ui.verify.SheetInput
import app.garvimex.ui.verify.springClick

/**
 * 编辑一颗记忆事件的标题 / 摘要 / 要点。
 * 要点可自由增删改；标题与摘要不可清空（保存按钮对空值置灰）。
 */
@Composable
fun EditEventSheet(
    event: MemoryEvent,
    onSave: (title: String, summary: String, points: List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = Rs.colors
    // 编辑副本：保存前不改动 event 本身。
    var title by remember { mutableStateOf(event.title) }
    var summary by remember { mutableStateOf(event.summary) }
    // The points are copied into a snapshot state list so that adding, removing or editing one
    // recomposes the rows. Since remember has no keys, passing a different event to the same sheet
    // keeps the old copies.
    val points = remember { mutableStateListOf<String>().apply { addAll(event.points) } }

    RsSheet(
        title = "编辑这件事",
        subtitle = "原话不会改；整理时的原样会保留，可以恢复",
        onDismiss = onDismiss,
    ) {
        Label("标题")
        // Overlong input is truncated, not rejected: pasting 50 characters keeps the first 40.
        SheetInput(title, "一句话说清这件事") { title = it.take(40) }

        Label("摘要")
        SheetInput(summary, "发生了什么", true) { summary = it.take(400) }

        Label("要点")
        points.forEachIndexed { i, point ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    // Each row writes back to the index it was composed with, replacing that point
                    // in place.
                    SheetInput(point, "一条要点", true) { points[i] = it.take(120) }
                }
                Text(
                    "✕",
                    modifier = Modifier
                        .clip(CircleShape)
                        .springClick { points.removeAt(i) }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = colors.textTertiary,
                    style = RsType.headline
                )
            }
        }
        // The add link hides once there are 10 points, but an event that already has more than 10
        // keeps all of them.
        if (points.size < 10) {
            Text(
                "＋ 加一条",
                modifier = Modifier
                    .springClick { points.add("") }
                    .padding(vertical = 4.dp),
                color = colors.accent,
                style = RsType.subhead.copy(fontWeight = FontWeight.Medium)
            )
        }

        ActionButton(
            "保存",
            ActionKind.Primary,
            enabled = title.isNotBlank() && summary.isNotBlank(),
            onClick = {
                onSave(title.trim(), summary.trim(), points.map { it.trim() }.filter { it.isNotEmpty() })
                onDismiss()
            }
        )
    }
}
