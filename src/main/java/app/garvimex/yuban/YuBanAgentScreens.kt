package app.garvimex.yuban

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.fastForEach
import app.garvimex.ui.shellBottomPadding
import app.garvimex.ui.theme.Rs
import kotlinx.coroutines.launch

private val FINISHED_STATUSES = setOf("succeeded", "failed", "cancelled", "stopped")

/** The main Agent surface: back-end states, roster cards, and approvals. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun AgentRosterScreen(
    store: YuBanAgentStore,
    onSettings: () -> Unit,
    onOpenAgent: (String) -> Unit,
    onOpenTask: (TaskItem) -> Unit,
    openApprovalId: String? = null,
    onApprovalLocated: () -> Unit = {},
) {
    val colors = Rs.colors
    val roster = store.roster
    // It is remembered so queued snackbars survive recomposition.
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    var rejecting by remember { mutableStateOf<ApprovalRequest?>(null) }
    // The approval a notification tapped, kept distinct for its glow.
    val focusedApprovalId = remember(openApprovalId) { mutableStateOf(openApprovalId) }
    val listState = rememberLazyListState()

    // A notification deep link to an approval: bring that card into view and glow it,
    // once the roster is ready. Slot order: 0 header, 1 eyebrow, then the approvals.
    LaunchedEffect(openApprovalId, roster) {
        // The effect reruns whenever the roster changes, so a deep link that arrives before the
        // roster is Ready, or before its approval is listed, waits for a later roster instead of
        // failing.
        val id = openApprovalId ?: return@LaunchedEffect
        val ready = roster as? AgentRosterState.Ready ?: return@LaunchedEffect
        val index = ready.approvals.indexOfFirst { it.id == id }
        if (index < 0) return@LaunchedEffect
        // The index is never negative here, so the target is always at least 2; the first approval
        // (index 0) scrolls to item 2.
        listState.animateScrollToItem(maxOf(index + 2, 0))
        // This runs only after the scroll finishes. If a roster change restarts the effect
        // mid-scroll, the glow and the callback wait for the rerun.
        focusedApprovalId.value = id
        // This is reported only once the approval was found and scrolled to. An id that never
        // appears in the list never triggers it.
        onApprovalLocated()
    }

    Box(Modifier.fillMaxSize()) {
        PullToRefreshBox(
            isRefreshing = store.refreshing,
            onRefresh = { store.refresh() },
            modifier = Modifier.fillMaxSize(),
        ) {
          // PullToRefreshBox does not fill its own bounds: the child must carry
          // fillMaxSize, or pulling from anywhere but the content's own top edge
          // springs back without ever reaching onRefresh.
          LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = androidx.compose.foundation.layout.PaddingValues(top = 32.dp, bottom = 24.dp)) {
            // ── 头部：搜索 · 标题 · 设置 ────────────────────────────────
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(32.dp).clip(CircleShape)
                            .background(colors.ink.copy(alpha = 0.055f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.Search, "搜索", tint = colors.ink, modifier = Modifier.size(22.dp))
                    }
                    // The two equal weights centre the title, because both flanking buttons are
                    // the same 32 dp size.
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = "Agent",
                        style = Rs.type.chatTitle,
                        color = colors.ink,
                    )
                    Spacer(Modifier.weight(1f))
                    Box(
                        Modifier
                            .size(32.dp)
                            .clip(CircleShape)
                            .background(colors.ink.copy(alpha = 0.055f))
                            .clickable { onSettings() },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.Settings, "设置", tint = colors.ink, modifier = Modifier.size(22.dp))
                    }
                }
            }

            item {
                Text(
                    "AGENT 工作台",
                    style = Rs.type.meta.copy(letterSpacing = 1.8.sp, fontWeight = FontWeight.Bold),
                    color = colors.accent,
                    modifier = Modifier.padding(start = 18.dp, top = 28.dp, bottom = 12.dp),
                )
            }

            item {
                // Binding the state to r lets the Error and Ready branches read their fields
                // without casts.
                when (val r = roster) {
                    AgentRosterState.Loading -> SectionLoading("正在连接 Agent…")
                    // A recorded issue takes precedence over the setup hint, so a misconfigured
                    // back end shows retry and settings actions.
                    AgentRosterState.Unconfigured -> {
                        val issue = store.issue
                        if (issue != null) {
                            SectionError(
                                issue = issue,
                                onRetry = { store.refresh() },
                                onOpenSettings = onSettings,
                            )
                        } else {
                            SectionMessage(
                                icon = Icons.Filled.Person,
                                title = "尚未配置私部 Agent 服务",
                                detail = "前往「设置」→「我的 Agent 服务」填入后端地址与 Token，后才能在应用内查看 Agent、任务与人工审批。",
                            )
                        }
                    }
                    is AgentRosterState.Error -> SectionError(r.issue, onRetry = { store.refresh() }, onOpenSettings = onSettings)
                    is AgentRosterState.Ready -> {
                        // An empty agent list is a Ready state, not an error. Approvals may still
                        // show below.
                        if (r.agents.isEmpty()) {
                            SectionMessage(
                                icon = Icons.Filled.Person,
                                title = "尚未开通 Agent",
                                detail = "在 Linger 侧创建 Agent 并为此设备颁发令牌后，其岗位名片与变量将自动出现于此。",
                            )
                        } else {
                            FlowRow(
                                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 18.dp),
                                horizontalArrangement = Arrangement.spacedBy(18.dp),
                                verticalArrangement = Arrangement.spacedBy(24.dp),
                            ) {
                                r.agents.fastForEach { agentItem ->
                                    AgentPreviewCard(
                                        agent = agentItem,
                                        onOpen = { onOpenAgent(agentItem.id) },
                                        open = true,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // ── 审批工作台：多台 Agent 共享 ────────────────────────────
            val readyRoster = roster as? AgentRosterState.Ready
            val approvals = readyRoster?.approvals.orEmpty()
            // The section appears only for a Ready roster that has approvals or an approvals load
            // error. An empty, error-free list shows nothing, not an empty section.
            if (approvals.isNotEmpty() || readyRoster?.approvalsError != null) {
                item {
                    ApprovalsSection(
                        approvals = approvals,
                        loadError = readyRoster?.approvalsError,
                        pending = readyRoster?.pendingApprovalIds.orEmpty(),
                        load = store::loadApprovals,
                        resolving = readyRoster?.resolvingApprovalIds.orEmpty(),
                        onApprove = { store.approve(it) },
                        onReject = { rejecting = it },
                        focusedId = focusedApprovalId.value,
                    )
                }
            }
          }
        }
        // This is drawn after the refresh box inside the same Box, so the snackbar sits above the
        // list.
        SnackbarHost(
            hostState = snackbar,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                // Lift the toast clear of the floating nav.
                .padding(bottom = shellBottomPadding + 8.dp),
        )
    }

    // The sheet is shown exactly while a request is held for rejection. Dismissing it clears the
    // request.
    rejecting?.let { request ->
        RejectSheet(
            request = request,
            onDismiss = { rejecting = null },
            onReject = { reason: String ->
                scope.launch {
                    // A null result means success. A non-null result keeps the row in place and
                    // only shows the retry message.
                    val err = store.reject(request.id, reason)
                    if (err != null) {
                        snackbar.showSnackbar("拒绝失败，请稍后重试")
                    } else {
                        // A successful reject also drops the optimistic row.
                        store.dropApproval(request.id)
                    }
                    // showSnackbar suspends until the snackbar is dismissed, so on failure the
                    // sheet stays open until the message goes away. It closes on both outcomes.
                    rejecting = null
                }
            },
        )
    }
}
