package app.garvimex.yuban

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Statuses are matched by exact string, so case and spelling must match the store's values.
 */
private val FINISHED_STATUSES = setOf("succeeded", "failed", "cancelled", "stopped")

private const val SKELETON_RENDER_COUNT = 3

private fun LazyListScope.agentRosterItems(
    state: AgentRosterState,
    onOpenSettings: () -> Unit,
    store: YuBanAgentStore,
    onRowAction: (String) -> Unit,
    approvalDraft: MutableState<String>,
    approvalBusy: MutableState<Boolean>,
    onTaskClick: (TaskItem) -> Unit,
) {
    item { PageHeader("待办", "Agent 名单 · 每个 Agent 只看自己的任务", onOpenSettings) }
    when (state) {
        // A fixed number of placeholders is shown while loading.
        AgentRosterState.Loading -> items(SKELETON_RENDER_COUNT) { SkeletonCard() }
        is AgentRosterState.Forbidden ->
            item { EmptyBlock("无权访问", state.message, "去设置换令牌", onOpenSettings) }
        is AgentRosterState.Failed ->
            item {
                EmptyBlock(
                    firstLine(state.message),
                    failureAdvice(state.kind),
                    if (state.kind == ErrorKind.NoToken) "去设置" else "重试",
                    if (state.kind == ErrorKind.NoToken) {
                        onOpenSettings
                    } else {
                        // remember(store) keeps one lambda instance across recompositions until
                        // the store changes.
                        remember(store) { { store.refresh() } }
                    },
                )
            }
        is AgentRosterState.Empty ->
            item {
                EmptyBlock(
                    "还没有 Agent",
                    state.message,
                    "刷新",
                    remember(store) { { store.refresh() } },
                )
            }
        is AgentRosterState.Ready -> {
            state.banner?.let { banner ->
                item { agentRosterBannerItem(banner, state, store) }
            }
            item { AgentChipRow(state.rows, state.selectedId) { store.selectAgent(it) } }
            // Shown only when a row matches the selected Agent.
            state.rows.firstOrNull { it.agent.id == state.selectedId }?.let { row ->
                item { agentRosterRowItem(row, onRowAction) }
            }
            if (state.approvals.isNotEmpty()) {
                item { SectionLabel("待你确认", state.approvals.size) }
                // Lazy list keys must be unique across the whole list. A repeated approval or task
                // id throws at runtime.
                items(
                    state.approvals,
                    key = { it.id },
                ) { approval ->
                    ApprovalCard(
                        approval,
                        busy = approvalBusy.value,
                        draft = approvalDraft,
                        onDecide = { decision, comment ->
                            approvalBusy.value = true
                            val acted = store.decideApproval(approval.id, decision, comment)
                            approvalBusy.value = false
                            if (acted) {
                                // The draft is cleared only when the decision was acted on, so the
                                // typed comment stays for another try.
                                approvalDraft.value = ""
                            }
                        },
                    )
                }
            }
            // Tasks whose status is in none of these three sets appear in no group. If every task
            // is like that, the page shows neither groups nor the empty block below.
            val groups = listOf(
                "进行中" to state.tasks.filter { it.status in AgentRosterRow.ACTIVE_STATUSES },
                "待处理" to state.tasks.filter { it.status in AgentRosterRow.WAITING_STATUSES },
                "已完成" to state.tasks.filter { it.status in FINISHED_STATUSES },
            )
            // This checks all tasks, not the grouped lists.
            if (state.tasks.isEmpty()) {
                item {
                    EmptyBlock(
                        "这个 Agent 现在没有任务",
                        // "__all__" stands for no single selected Agent.
                        if (state.selectedId == null || state.selectedId == "__all__") {
                            "所有 Agent 名下都没有任务。"
                        } else {
                            "换个 Agent 看看，或在 PC 上给它发一个任务。"
                        },
                    )
                }
            } else {
                groups.forEach { (title, list) ->
                    if (list.isNotEmpty()) {
                        item { agentRosterGroupItem(title, list) }
                        items(
                            list,
                            key = { it.id },
                        ) { TaskCard(it) { onTaskClick(it) } }
                    }
                }
            }
        }
    }
}

@Composable
private fun agentRosterGroupItem(
    title: String,
    list: List<TaskItem>,
) {
    SectionLabel(title, list.size)
}
