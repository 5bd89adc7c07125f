package app.garvimex.yuban

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsColors
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.RsCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Workspace section of the agent detail screen: root, quota and a read-only file list.
@Composable
@Suppress("LongParameterList")
private fun ColumnScope.agentDetailBody(
    detail: AgentDetail,
    colors: RsColors,
    ui: AgentDetailUi,
    summary: AgentSummary,
    context: Context,
    scope: CoroutineScope,
    store: YuBanAgentStore,
    state: YuBanWebState,
) {
    val ws = detail.workspace
    // A blank root falls back to the agents/<id> path built from the summary id.
    Text(
        "根目录 ${ws.root.takeIf { it.isNotBlank() } ?: "agents/${summary.id}"}",
        style = RsType.caption,
        color = colors.textSecondary,
    )
    Text(
        "配额 ${formatBytesQuota(ws.quotaBytes)} · 默认视图 ${ws.defaultView}",
        modifier = Modifier.padding(top = 3.dp),
        style = RsType.caption,
        color = colors.textTertiary,
    )
    Text(
        "这里只有只读入口：上传、删除、改文件请到 PC 的煜办。",
        modifier = Modifier.padding(top = 6.dp),
        style = RsType.caption,
        color = colors.warning,
    )
    // This section is only shown once the detail has loaded.
    val ready = ui as AgentDetailUi.Ready
    // Forbidden is checked before emptiness because a workspace the user cannot read may also come
    // back with no files. Swapping the branches would show the neutral "no files yet" text instead
    // of the critical access message.
    when {
        ready.filesForbidden -> {
            Text(
                ready.filesError ?: "无权访问这个工作区",
                modifier = Modifier.padding(top = 10.dp),
                style = RsType.subhead,
                color = colors.critical,
            )
        }

        ready.files.isEmpty() -> {
            Text(
                ready.filesError ?: "工作区还没有文件",
                modifier = Modifier.padding(top = 10.dp),
                style = RsType.subhead,
                color = colors.textTertiary,
            )
        }

        else -> {
            ready.files.forEach { entry ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp)
                        .ybPressable { if (!entry.isDir) scope.launch { agentDetailLaunch(store, summary, entry, state) } else toast(context, "目录暂不支持在手机上展开") },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        if (entry.isDir) "\uD83D\uDCC1 ${entry.name}" else entry.name,
                        modifier = Modifier.weight(1f),
                        style = RsType.subhead,
                        color = colors.text,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        if (entry.isDir) "目录" else "${formatFileSize(entry.size)} · 只读打开",
                        style = RsType.caption,
                        color = colors.textTertiary,
                    )
                }
            }
        }
    }
}

@Composable
private fun DetailBlock(title: String, content: @Composable ColumnScope.() -> Unit) {
    val colors = Rs.colors

    RsCard(padding = PaddingValues(16.dp)) {
        Text(title, style = RsType.section, color = colors.textSecondary)
        Spacer(Modifier.height(8.dp))
        // There is no gap here, so children space themselves with their own top padding.
        Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
            content()
        }
    }
}

private fun toneLabel(tone: String): String =
    when (tone) {
        "thoughtful" -> "周全"
        "concise" -> "简洁"
        "warm" -> "温和"
        else -> tone.ifBlank { "未填写" }
    }

/**
 * Only the first line counts, and a blank first line is treated as a failure. For example,
 * "ok\nmore" gives "ok", while "\nmore" or "" gives the failure label.
 */
private fun firstLine(text: String): String =
    text.lineSequence().firstOrNull()?.takeIf { it.isNotBlank() } ?: "读取失败"
