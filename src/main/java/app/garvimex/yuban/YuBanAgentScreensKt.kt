package app.garvimex.yuban

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.RsCard

// AgentDetailScreen: load effect, header row, and the lazy list of agent detail sections.
// Helpers used here are declared elsewhere in this file:
// @Composable fun ColumnScope.agentDetailCardContent(colors: RsColors, summary: AgentSummary, store: YuBanAgentStore)
// @Composable fun ColumnScope.agentDetailWorkspaceContent(detail: AgentDetail, colors: RsColors, ui: AgentDetailUi, summary: AgentSummary, context: Context, scope: CoroutineScope, store: YuBanAgentStore, state: YuBanWebState)
// @Composable private fun DetailBlock(title: String, content: @Composable ColumnScope.() -> Unit)
// private fun toneLabel(tone: String): String
// private fun firstLine(text: String): String
@Composable
fun AgentDetailScreen(
    store: YuBanAgentStore,
    agentId: String,
    onBack: () -> Unit,
    onOpenTask: (TaskItem) -> Unit,
) {
    val colors = Rs.colors
    val context = LocalContext.current
    val state = LocalYuBanWeb.current
    val scope = rememberCoroutineScope()
    // A local val is needed here because the `when` below smart-casts it to Forbidden, Failed or
    // Ready to read their fields. Kotlin only smart-casts stable values like this one.
    val detail = store.detail

    // 进入详情时，若当前详情不是这个 Agent 就拉一次。
    LaunchedEffect(agentId) {
        // The effect restarts only when agentId changes. The guard skips the fetch when the store
        // already holds this agent's detail, so recomposing or coming back to this screen does not
        // reload it.
        if (store.detailAgentId != agentId) store.openAgent(agentId)
    }

    // safeDrawing insets keep the top bar and list clear of system bars and cutouts.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // 顶栏：返回 + 标题。
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, end = 16.dp, top = 10.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "返回",
                modifier = Modifier
                    .ybPressable(onClick = onBack)
                    .padding(8.dp),
                color = colors.accent,
                style = RsType.subhead,
            )
            // The weighted spacer pushes the version caption to the right edge.
            Spacer(Modifier.weight(1f))
            Text("煜办 1.0", color = colors.textTertiary, style = RsType.caption)
        }

        // The 40dp bottom padding lets the last block scroll clear of the screen edge.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            when (detail) {
                // Three skeleton blocks stand in for the content while loading.
                AgentDetailUi.Loading -> items(3) { YuBanSkeletonBlock() }

                is AgentDetailUi.Forbidden -> item {
                    // Forbidden and Failed both offer only a way back to the list, with no retry
                    // here.
                    EmptyBlock(
                        title = "无权访问这个 Agent",
                        detail = detail.message,
                        action = "返回名单",
                        onAction = onBack,
                    )
                }

                is AgentDetailUi.Failed -> item {
                    // Only the first line of the message becomes the title. The advice text is
                    // chosen from the failure kind, not from the message.
                    EmptyBlock(
                        title = firstLine(detail.message),
                        detail = failureAdvice(detail.kind),
                        action = "返回名单",
                        onAction = onBack,
                    )
                }

                is AgentDetailUi.Ready -> {
                    item {
                        RsCard(padding = PaddingValues(18.dp)) {
                            agentDetailCardContent(colors, detail.detail.summary, store)
                        }
                    }

                    item {
                        val persona = detail.detail.summary.persona
                        DetailBlock(title = "人设") {
                            // A blank role shows "未填写" rather than an empty label.
                            Text(
                                "岗位：" + persona.role.ifBlank { "未填写" },
                                color = colors.text,
                                style = RsType.subhead,
                            )
                            Text(
                                "语气：" + toneLabel(persona.tone),
                                modifier = Modifier.padding(top = 3.dp),
                                color = colors.text,
                                style = RsType.subhead,
                            )
                            if (detail.detail.instructions.isNotBlank()) {
                                // Capped at 14 lines. The length note below depends on character
                                // count (over 600), not on whether this cap actually cut the text.
                                YuBanRich(
                                    text = detail.detail.instructions,
                                    modifier = Modifier.padding(top = 8.dp),
                                    style = RsType.caption,
                                    color = colors.textSecondary,
                                    maxLines = 14,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // 正文过长时提示这里只显示了前几行。
                                if (detail.detail.instructions.length > 600) {
                                    Text(
                                        "（人设正文 ${detail.detail.instructions.length} 字，这里只显示前几行）",
                                        modifier = Modifier.padding(top = 4.dp),
                                        color = colors.textTertiary,
                                        style = RsType.caption,
                                    )
                                }
                            }
                        }
                    }

                    item {
                        val summary = detail.detail.summary
                        DetailBlock(title = "权限档与模型档") {
                            // 权限：标签 + 说明。
                            Text(summary.permissionLabel, color = colors.text, style = RsType.subhead.copy(fontWeight = FontWeight.Medium))
                            // The hint text is derived from the raw permissions, while the label
                            // above comes ready-made from the summary.
                            Text(
                                agentPermissionHint(summary.permissions),
                                modifier = Modifier.padding(top = 3.dp),
                                color = colors.textSecondary,
                                style = RsType.caption,
                            )
                            Spacer(Modifier.height(10.dp))
                            // 模型档：在 tiers 里找绑定的档位，显示名称、通道与可用性。
                            val tierInfo = detail.tiers.firstOrNull { it.tier == summary.modelTier }
                            // The bound tier is the first entry in detail.tiers whose tier equals
                            // summary.modelTier. If none matches, the summary's own tierLabel is
                            // shown instead, with the note in the else branch.
                            Text(
                                if (tierInfo != null) "${tierInfo.label} · ${tierInfo.summary}" else summary.tierLabel,
                                color = colors.text,
                                style = RsType.subhead.copy(fontWeight = FontWeight.Medium),
                            )
                            // An unavailable tier is drawn in the warning color, with text saying
                            // tasks fall back to the default tier.
                            if (tierInfo != null) {
                                Text(
                                    tierInfo.viaLabel + if (tierInfo.available) " · 可用"
                                                        else " · 暂不可用，任务会回退默认档并标注",
                                    modifier = Modifier.padding(top = 3.dp),
                                    color = if (tierInfo.available) colors.textSecondary else colors.warning,
                                    style = RsType.caption,
                                )
                            } else {
                                Text(
                                    "服务端没有返回这个档位的模型信息。",
                                    color = colors.textTertiary,
                                    style = RsType.caption,
                                )
                            }
                            Text(
                                "安卓端只显示档位与模型名，不显示任何密钥。",
                                modifier = Modifier.padding(top = 8.dp),
                                color = colors.textTertiary,
                                style = RsType.caption,
                            )
                        }
                    }

                    item {
                        DetailBlock(title = "工作区") {
                            // Receives both the inner detail and the whole Ready state, so the
                            // workspace content can read tiers, tasks or audit as well.
                            agentDetailWorkspaceContent(detail.detail, colors, detail, summary = detail.detail.summary, context = context, scope = scope, store = store, state = state)
                        }
                    }

                    item {
                        DetailBlock(title = "任务") {
                            if (detail.tasks.isEmpty()) {
                                Text("这个 Agent 现在没有任务。", color = colors.textTertiary, style = RsType.subhead)
                            } else {
                                // Only the first 15 tasks are listed, with no count of the rest.
                                // Each row opens its own task through onOpenTask.
                                detail.tasks.take(15).forEach { task ->
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(top = 8.dp)
                                            .ybPressable(onClick = { onOpenTask(task) }),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // weight(1f) lets the title take the leftover width and
                                        // ellipsize on one line, so the status chip keeps its full
                                        // size.
                                        Text(
                                            task.title,
                                            modifier = Modifier.weight(1f),
                                            color = colors.text,
                                            style = RsType.subhead,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                        StatusChip(task.statusLabel, statusColor(task.status))
                                    }
                                }
                            }
                        }
                    }

                    item {
                        DetailBlock(title = "审计（只读）") {
                            if (detail.audit.isEmpty()) {
                                // auditError is shown only when the audit list is empty. A
                                // non-empty list with an error still shows just the events.
                                Text(
                                    detail.auditError ?: "还没有审计记录。",
                                    color = colors.textTertiary,
                                    style = RsType.subhead,
                                )
                            } else {
                                // At most 30 events are shown, in the order the list holds them.
                                detail.audit.take(30).forEach { event ->
                                    Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.Top) {
                                        // 按审计类型借用任务状态的配色。
                                        val status = when (event.type) {
                                            "result" -> "succeeded"
                                            "error" -> "failed"
                                            "access" -> "failed"
                                            "approval" -> "waiting_approval"
                                            else -> "running"
                                        }
                                        // The `status` string exists only so statusColor can color
                                        // the label. "error" and "access" share the failure color,
                                        // and any unrecognised type falls back to the running
                                        // color. The fixed 56dp width keeps the summaries in one
                                        // column.
                                        Text(
                                            auditTypeLabel(event.type),
                                            modifier = Modifier.width(56.dp),
                                            color = statusColor(status),
                                            style = RsType.caption,
                                        )
                                        Column(modifier = Modifier.weight(1f)) {
                                            YuBanRich(
                                                text = event.summary,
                                                style = RsType.caption,
                                                color = colors.text,
                                                maxLines = 4,
                                                overflow = TextOverflow.Ellipsis,
                                            )
                                            // listOfNotNull drops any null part, so no stray
                                            // separators appear. With node null and backfilled
                                            // true, this gives "time · actor · 回填".
                                            Text(
                                                listOfNotNull(
                                                    formatIso(event.at),
                                                    auditActorLabel(event.actor),
                                                    event.node,
                                                    if (event.backfilled) "回填" else null,
                                                ).joinToString(" · "),
                                                color = colors.textTertiary,
                                                style = RsType.caption,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
