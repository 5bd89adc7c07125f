/*
 * Draws the Agent roster screen, the approval card and the agent detail screen in Compose, reading
 * all data from a YuBanAgentStore and sending user actions back to it. AgentRosterScreen keeps the
 * screen-local state: reject sheet target, shared approval draft, busy flag and list scroll. It
 * passes that state through AgentRosterRefreshContent into agentRosterItems, which emits one lazy
 * slot per section for the current AgentRosterState. AgentDetailScreen asks the store to load an
 * agent on entry and to close it on exit. It then renders the store's AgentDetailUi as a list of
 * DetailBlock cards. The deep-link scroll depends on the slot order that agentRosterItems emits,
 * so the two must change together.
 */
package app.garvimex.yuban

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.fastForEach
import app.garvimex.ui.shellBottomPadding
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsColors
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.Pill
import app.garvimex.ui.verify.RsButton
import app.garvimex.ui.verify.RsButtonStyle
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.RsSheet
import app.garvimex.ui.verify.SheetInput
import kotlin.text.isNullOrBlank
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Status values for the third task group in the Ready roster. A task whose status is in none of
 * the three group sets appears in no group.
 */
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
    // Theme colors are read once per composition and passed down so the list helpers need no theme
    // lookup of their own.
    val colors = Rs.colors
    val roster = store.roster
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Request whose reject sheet is open. While null, no RejectSheet is composed; confirming or
    // dismissing the sheet sets it back to null.
    val rejecting = remember { mutableStateOf<ApprovalRequest?>(null) }
    // One draft text shared by every approval card in the list. It is cleared only after the store
    // reports that a decision was acted on.
    val approvalDraft = remember { mutableStateOf("") }
    // A single busy flag for all approval cards. While one decision is running, every card
    // receives busy = true, not just the one that was tapped.
    val approvalBusy = remember { mutableStateOf(false) }
    // The approval a notification tapped, kept distinct for its glow.
    val focusedApprovalId = remember(openApprovalId) { mutableStateOf(openApprovalId) }
    // The list state is hoisted here so the deep-link effect below can scroll the same LazyColumn
    // that AgentRosterRefreshContent draws.
    val listState = rememberLazyListState()
    // The store's notices (pause, approval) show once each as a snackbar.
    val notice = store.notice
    // The notice is cleared before the snackbar starts, which recomposes with a null key and
    // cancels this effect. The snackbar therefore runs in the screen's own scope, not the effect's
    // coroutine, so it is not cut short. Clearing also lets the same text show again later.
    LaunchedEffect(notice) { if (notice != null) { store.notice = null; scope.launch { snackbar.showSnackbar(notice) } } }

    // A notification deep link to an approval: bring that card into view and glow it,
    // once the roster is ready. Slot order: header, optional banner, chip row, optional agent
    // card, section label, then the approvals.
    LaunchedEffect(openApprovalId, roster) {
        // The effect is keyed on roster as well, so a deep link that arrives while the roster is
        // Loading is retried once a Ready state comes in.
        val id = openApprovalId ?: return@LaunchedEffect
        val ready = roster as? AgentRosterState.Ready ?: return@LaunchedEffect
        val index = ready.approvals.indexOfFirst { it.id == id }
        // An id with no matching approval leaves the list where it is and does not call
        // onApprovalLocated.
        if (index < 0) return@LaunchedEffect
        // The index is never negative here; the offset counts the slots listed before the approvals.
        val offset = 1 + (if (ready.banner != null) 1 else 0) + 1 +
            (if (ready.rows.any { it.agent.id == ready.selectedId }) 1 else 0) + 1
        // Worked example: with a banner and a row for the selected agent, offset = 1 + 1 + 1 + 1 +
        // 1 = 5, so the approval at index 2 scrolls to slot 7. With neither, offset = 3 and the
        // same approval is slot 5.
        listState.animateScrollToItem(maxOf(index + offset, 0))
        // The glow id is set only after the suspending scroll animation returns, so the card
        // lights up once it is in view.
        focusedApprovalId.value = id
        // Reported after both scroll and focus are done, so the caller hears only about links that
        // were found.
        onApprovalLocated()
    }

    Box(Modifier.fillMaxSize()) {
        // Pulling calls store.refresh, and the spinner follows store.refreshing rather than local
        // state, so it stops when the store says the reload is over.
        PullToRefreshBox(
            isRefreshing = store.refreshing,
            onRefresh = { store.refresh() },
            modifier = Modifier.fillMaxSize(),
        ) {
            AgentRosterRefreshContent(
                colors, listState, onSettings, roster, store, onOpenAgent,
                approvalDraft, onOpenTask, approvalBusy,
            )
        }
        // The snackbar host sits in the outer Box, not inside the list, so it stays put while the
        // roster scrolls.
        SnackbarHost(
            hostState = snackbar,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                // Lift the toast clear of the floating nav.
                .padding(bottom = shellBottomPadding + 8.dp),
        )
    }

    // The sheet is composed after the Box, so it is drawn over the roster whenever a request is
    // pending.
    rejecting.value?.let { request ->
        RejectSheet(
            request = request,
            onDismiss = { rejecting.value = null },
            onConfirm = { reason: String ->
                agentRosterRejectAction(store, request, scope, rejecting, snackbar, reason)
            },
        )
    }
}

// Pull-to-refresh content of the agent roster: the scrolling agent list inside the safe-drawing area,
// padded at the bottom so the last item clears the app shell.
@Composable
fun BoxScope.AgentRosterRefreshContent(
    colors: RsColors,
    listState: LazyListState,
    onOpenSettings: () -> Unit,
    rosterState: AgentRosterState,
    store: YuBanAgentStore,
    onOpenAgent: (String) -> Unit,
    approvalDraft: MutableState<String>,
    onOpenTask: (TaskItem) -> Unit,
    approvalBusy: MutableState<Boolean>,
) {
    // Safe-drawing insets go on the list itself, so the header and cards never sit under system
    // bars. The 10.dp spacing is applied between every slot, including the header.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        state = listState,
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 40.dp + shellBottomPadding),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Roster items are built by the list content declared with the rest of the screen.
        agentRosterItems(rosterState, onOpenSettings, store, onOpenAgent, approvalDraft, approvalBusy, onOpenTask)
    }
}


/**
 * Number of placeholder cards shown while the roster or an agent detail is Loading.
 */
private const val SKELETON_RENDER_COUNT = 3

/**
 * Emits the roster's lazy slots for one state. The header always comes first, then exactly one
 * block per state. Only Ready adds the banner, chip row, selected-agent card, approvals and task
 * groups, in the order the deep-link offset counts them.
 */
private fun LazyListScope.agentRosterItems(
    state: AgentRosterState,
    onOpenSettings: () -> Unit,
    store: YuBanAgentStore,
    onRowAction: (String) -> Unit,
    approvalDraft: MutableState<String>,
    approvalBusy: MutableState<Boolean>,
    onTaskClick: (TaskItem) -> Unit,
) {
    // The header is emitted for every state, which is the leading 1 in the deep-link offset.
    item { PageHeader("待办", "Agent 名单 · 每个 Agent 只看自己的任务", onOpenSettings) }
    when (state) {
        // Loading renders skeleton cards only; no chip row or approvals exist until the state is
        // Ready.
        AgentRosterState.Loading -> items(SKELETON_RENDER_COUNT) { AgentCardSkeleton() }
        is AgentRosterState.Forbidden ->
            item { EmptyBlock("无权访问", state.message, "去设置换令牌", onOpenSettings) }
        is AgentRosterState.Failed ->
            item {
                // The title is only the first line of the error, so a multi-line message does not
                // fill the block. The action sends NoToken to settings and every other kind to a
                // refresh.
                EmptyBlock(
                    firstLine(state.message),
                    failureAdvice(state.kind),
                    if (state.kind == ErrorKind.NoToken) "去设置" else "重试",
                    if (state.kind == ErrorKind.NoToken) {
                        onOpenSettings
                    } else {
                        // Remembering the lambda per store keeps the same callback instance across
                        // recompositions of this item.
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
            // The banner slot exists only when the Ready state carries banner text; it is the
            // optional second slot in the offset count.
            state.banner?.let { banner ->
                item { agentRosterBannerItem(banner, state, store) }
            }
            // A null selection from the chip row is mapped to AgentRoster.ALL_ID before it reaches
            // the store.
            item { AgentChipRow(state.rows, state.selectedId) { store.selectAgent(it ?: AgentRoster.ALL_ID) } }
            // Shown only when a row matches the selected Agent.
            state.rows.firstOrNull { it.agent.id == state.selectedId }?.let { row ->
                item { agentRosterRowItem(row, onRowAction) }
            }
            // The section label and the approval cards appear only together; with no approvals the
            // list goes straight to the tasks.
            if (state.approvals.isNotEmpty()) {
                item { SectionLabel("待你确认", state.approvals.size) }
                // Approval slots are keyed by id, and Compose requires every key in one lazy list
                // to be unique.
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
                                // The draft survives a decision that was not acted on, so the text
                                // is still there for another try.
                                approvalDraft.value = ""
                            }
                        },
                        ui = store.approvalUi[approval.id] ?: ApprovalUi.Idle,
                    )
                }
            }
            // Tasks are split by status into three ordered groups. For example, statuses running,
            // pending and failed would land in the first, second and third group only if those
            // values are in the respective sets.
            val groups = listOf(
                "进行中" to state.tasks.filter { it.status in AgentRosterRow.ACTIVE_STATUSES },
                "待处理" to state.tasks.filter { it.status in AgentRosterRow.WAITING_STATUSES },
                "已完成" to state.tasks.filter { it.status in FINISHED_STATUSES },
            )
            // The empty check uses the full task list, not the groups, so tasks whose status fits
            // no group still suppress this block but are not drawn.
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
                // Groups with no tasks are skipped entirely, so no label is shown without cards
                // under it.
                groups.forEach { (title, list) ->
                    if (list.isNotEmpty()) {
                        // Each group label is its own slot, placed just before that group's keyed
                        // task slots.
                        item { agentRosterGroupItem(title, list) }
                        items(
                            list,
                            key = { it.id },
                        ) { TaskCard(it, onClick = { onTaskClick(it) }) }
                    }
                }
            }
        }
    }
}

/**
 * Group header for a task section, labelled with the group's title and its task count.
 */
@Composable
private fun agentRosterGroupItem(
    title: String,
    list: List<TaskItem>,
) {
    SectionLabel(title, list.size)
}

/**
 * Retry is offered only when the Ready state is offline or on the legacy contract. Any other
 * banner text is shown without an action.
 */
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

/**
 * Opens the agent by the row's own id, not the current selection, though the caller only builds
 * this for the selected row.
 */
@Composable
private fun LazyItemScope.agentRosterRowItem(row: AgentRosterRow, onOpenAgent: (String) -> Unit) =
    AgentSummaryCard(row) { onOpenAgent(row.agent.id) }

@Composable
private fun LazyItemScope.agentRosterSectionItem(title: String, rows: List<AgentRosterRow>) =
    SectionLabel(title, rows.size)

/**
 * Confirms a reject from the sheet. It closes the sheet, hands the request and reason to the
 * store, then shows a confirmation snackbar in the screen scope.
 */
private fun agentRosterRejectAction(
    store: YuBanAgentStore,
    request: ApprovalRequest,
    scope: CoroutineScope,
    pendingReject: MutableState<ApprovalRequest?>,
    feedback: SnackbarHostState,
    reason: String,
) {
    // Clearing the pending request first removes RejectSheet on the next composition, so a second
    // confirm cannot reach the same sheet.
    pendingReject.value = null
    // The store call is not awaited; the snackbar below is launched as soon as startReject
    // returns.
    store.startReject(request, reason)
    scope.launch {
        feedback.showSnackbar("已拒绝，拒绝理由将回传给智能体。")
    }
}

/** 离线 / 历史契约提示条，可带重试。 */
@Composable
private fun BannerRow(text: String, canRetry: Boolean, onRetry: () -> Unit) {
    // The row is clipped before the background is drawn, so the warning tint keeps the rounded
    // corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Rs.colors.warning.copy(alpha = 0.12f))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The message takes all free width, which pins the retry label to the right edge.
        Text(text, modifier = Modifier.weight(1f), color = Rs.colors.warning, style = RsType.caption)
        // Retry is drawn only when canRetry is true; otherwise the banner is text alone.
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
    // Three bars at 45%, 75% and 60% of the card width stand in for a title line and two detail
    // lines while data loads.
    RsCard(padding = PaddingValues(16.dp)) {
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

@Composable
private fun AgentChipRow(
    rows: List<AgentRosterRow>,
    selectedId: String?,
    onSelect: (String?) -> Unit,
) {
    // The theme colors are read once for the whole chip row.
    val c = Rs.colors
    // The "all" chip counts tasks across every row. For example, rows holding 2 and 3 tasks give a
    // detail of 5 tasks.
    val totalActive = rows.sumOf { it.tasks.size }
    // The row scrolls sideways, so any number of agents fits on one line.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // "__all__" selects every agent
        AgentChip(
            name = "全部",
            detail = "$totalActive 个任务",
            selected = selectedId == null || selectedId == "__all__",
            paused = false,
            onClick = { onSelect("__all__") },
        )
        // Chip detail uses the row's task count when it has tasks, otherwise the agent's total
        // count, plus a waiting-approval suffix when above zero. For example, no tasks, total 7
        // and 2 waiting gives "共 7 个 · 待批 2".
        rows.forEach { row ->
            AgentChip(
                name = row.agent.name,
                detail = (if (row.tasks.isNotEmpty()) "${row.tasks.size} 个任务"
                else "共 ${row.agent.counts.total} 个") +
                    if (row.agent.counts.waitingApproval > 0)
                        " · 待批 ${row.agent.counts.waitingApproval}" else "",
                selected = selectedId == row.agent.id,
                paused = row.agent.isPaused,
                onClick = { onSelect(row.agent.id) },
            )
        }
        // The placeholder text is shown beside the "all" chip, which is always drawn, even with no
        // rows.
        if (rows.isEmpty()) {
            Text(
                "还没有 Agent", Modifier.padding(top = 12.dp),
                color = c.textTertiary, style = RsType.caption,
            )
        }
    }
}

@Composable
private fun AgentChip(
    name: String,
    detail: String,
    selected: Boolean,
    paused: Boolean,
    onClick: () -> Unit,
) {
    // A selected chip uses the accent fill and white text; unselected chips use the card color
    // with normal text colors.
    val c = Rs.colors
    // Clip comes before background and the press modifier, so both the fill and the press area
    // follow the 18.dp rounded shape.
    Column(
        Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(if (selected) c.accent else c.card)
            .ybPressable(onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                name,
                style = RsType.subhead.copy(fontWeight = FontWeight.Medium),
                color = if (selected) Color.White else c.text,
                maxLines = 1,
            )
            // The pause marker turns translucent white on a selected chip and uses the warning
            // color otherwise.
            if (paused) {
                Spacer(Modifier.width(5.dp))
                Text("停", style = RsType.caption,
                    color = if (selected) Color.White.copy(alpha = 0.8f) else c.warning)
            }
        }
        Text(
            detail,
            style = RsType.caption,
            color = if (selected) Color.White.copy(alpha = 0.85f) else c.textTertiary,
            maxLines = 1,
        )
    }
}

// Pressable summary card for one roster agent.
@Composable
private fun AgentSummaryCard(row: AgentRosterRow, onOpen: () -> Unit) {
    val colors = Rs.colors
    // The whole card is pressable; the call to open the agent is passed in by agentRosterRowItem.
    RsCard(
        padding = PaddingValues(18.dp),
        modifier = Modifier.ybPressable(onOpen)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(row.agent.name, style = RsType.headline, color = colors.text)
                // A blank role shows a placeholder instead of an empty line.
                Text(
                    row.agent.persona.role.ifBlank { "未填写岗位" },
                    style = RsType.caption,
                    color = colors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
            // The status chip's label and color both come from the agent's raw status string.
            StatusChip(agentStatusLabel(row.agent.status), statusColor(row.agent.status))
        }
        // Four tags in a fixed order: permission, tier, running count and waiting count.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.padding(top = 10.dp)
        ) {
            MetaTag(row.agent.permissionLabel)
            MetaTag(row.agent.tierLabel)
            MetaTag("进行中 ${row.runningCount}")
            MetaTag("待确认 ${row.waitingCount}")
        }
        // The last-activity line is left out entirely when the agent has no timestamp.
        if (row.agent.lastActivityAt != null) {
            Text(
                "最近活动 ${formatIso(row.agent.lastActivityAt)}",
                style = RsType.caption,
                color = colors.textTertiary,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
        Text(
            "查看人设、工作区与审计",
            style = RsType.caption,
            color = colors.accent,
            modifier = Modifier.padding(top = 6.dp)
        )
    }
}

// Small single-line pill label.
@Composable
private fun MetaTag(text: String) {
    // A caption inside a fully rounded pill on the page background, used for the tags on the
    // summary card.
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
    // The theme colors are read once and passed into the card body.
    val colors = Rs.colors
    // Busy and settled are derived from ui here, which is what makes the Busy casts in
    // AgentApprovalCardContent hold.
    val busy = ui is ApprovalUi.Busy
    // A Done result locks the buttons only when it is marked settled; an unsettled Done still
    // allows another tap.
    val settled = ui is ApprovalUi.Done && ui.settled
    // The remaining label becomes statusText in the card body, where one value of it is drawn in
    // the critical color.
    val remaining = request.remainingLabel()

    // A highlighted card gets a soft accent tint; a null color leaves RsCard's default.
    RsCard(
        padding = PaddingValues(16.dp),
        color = if (highlight) colors.accentSoft.copy(alpha = 0.55f) else null,
    ) {
        // The agent name is trimmed, and a blank result yields no source line. For example, "  ops
        // " becomes "来自 ops", while "   " shows nothing.
        AgentApprovalCardContent(
            request, colors, ui, agentName?.trim()?.takeIf { it.isNotEmpty() }?.let { "来自 $it" },
            remaining, busy, settled, onApprove, onReject, onOpenAgent,
        )
    }
}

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
    // Header row: source chip and optional origin on the left, status text pushed right by the
    // weighted spacer.
    Row(verticalAlignment = Alignment.CenterVertically) {
        StatusChip(request.sourceLabel, colors.warning)
        Spacer(Modifier.width(6.dp))
        if (!detail.isNullOrBlank()) {
            Text(detail, color = colors.textTertiary, maxLines = 1, style = RsType.caption)
        }
        Spacer(Modifier.weight(1f))
        // The status text is red only when it equals the expired label; any other remaining text
        // uses the secondary color.
        if (statusText != null) {
            Text(
                statusText,
                color = if (statusText == "已过期") colors.critical else colors.textSecondary,
                style = RsType.caption,
            )
        }
    }

    // The title is cut to two lines with an ellipsis, so a long request keeps the card's height
    // bounded.
    YuBanRich(
        text = request.title,
        modifier = Modifier.padding(top = 8.dp),
        style = RsType.body.copy(fontWeight = FontWeight.Medium),
        color = colors.text,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
    // The impact line is shown only when the request has non-blank impact text.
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
        // The request id is shown only together with a non-blank kind; a request without a kind
        // shows neither.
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
            // A Done result shows its text in the good color; whether it is settled affects only
            // the buttons.
            Text(
                ui.text,
                modifier = Modifier.padding(top = 8.dp),
                color = colors.good,
                style = RsType.caption,
            )
        }
        is ApprovalUi.Error -> {
            // An Error shows its text in the critical color and leaves the buttons usable.
            Text(
                ui.text,
                modifier = Modifier.padding(top = 8.dp),
                color = colors.critical,
                style = RsType.caption,
            )
        }
        is ApprovalUi.Busy -> {
            // The spinner label follows which action is running, read from the Busy state's
            // approve flag.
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
        // Idle adds nothing, so no space is kept for a result line.
        ApprovalUi.Idle -> {}
    }

    // Approve is filled, reject is ghost; both ignore taps while busy or settled.
    Row(
        modifier = Modifier.padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The in-progress label moves to whichever pill matches the running action. busy must be
        // true only when ui is Busy, or this cast throws ClassCastException.
        Pill(
            text = if (busy) (if ((ui as ApprovalUi.Busy).approve) "处理中…" else "批准") else "批准",
            filled = true,
            onClick = { if (!busy && !settled) onApprove() },
        )
        // Mirror of the approve pill: it shows in-progress only while a reject is running.
        Pill(
            text = if (busy) (if ((ui as ApprovalUi.Busy).approve) "拒绝" else "处理中…") else "拒绝",
            filled = false,
            onClick = { if (!busy && !settled) onReject() },
        )
        // The link to the agent appears only when the caller passes a handler.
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
    // This note is always shown under the buttons, whatever the approval state.
    Text(
        "拒绝后任务落到「待你确认」，服务端会写一条审批审计；重复点击不会重复执行。",
        modifier = Modifier.padding(top = 8.dp),
        color = colors.textTertiary,
        style = RsType.caption,
    )
}

/** 拒绝审批的弹层：展示影响面，可填原因，确认时回调去掉首尾空白的原因。 */
@Composable
private fun RejectSheet(
    request: ApprovalRequest,
    onDismiss: () -> Unit,
    onConfirm: (comment: String) -> Unit,
) {
    // The theme colors are read once for the sheet's text.
    val colors = Rs.colors
    // 原因输入按审批 id 记住，换一条审批即重新置空。
    val input = remember(request.id) { mutableStateOf("") }
    // The sheet's subtitle is the request title, so the user sees which approval they are
    // rejecting.
    RsSheet(
        title = "\u62d2\u7edd\u8fd9\u6761\u5ba1\u6279",
        subtitle = request.title,
        onDismiss = onDismiss,
    ) {
        // A blank impact falls back to a fixed placeholder instead of an empty value after the
        // label.
        Text(
            text = "\u5f71\u54cd\u9762\uff1a" +
                request.impact.ifBlank { "\u65e0\u8bf4\u660e" },
            style = RsType.subhead,
            color = colors.textSecondary,
        )
        Text(
            text = "\u62d2\u7edd\u53ea\u4f1a\u628a\u8fd9\u4e00\u6b65\u505c\u6389\uff0c" +
                "\u4efb\u52a1\u72b6\u6001\u663e\u793a\u300c\u5f85\u4f60\u786e\u8ba4\u300d" +
                "\uff0c\u4e0d\u4f1a\u7b97\u5931\u8d25\u3002",
            style = RsType.caption,
            color = colors.textTertiary,
        )
        // Every keystroke goes through setRejectInput into the remembered state, which is the only
        // place the text is kept.
        SheetInput(
            value = input.value,
            hint = "\u539f\u56e0\uff08\u53ef\u7a7a\uff0c\u4f1a\u8fdb\u5ba1\u8ba1\uff09",
            wrap = true,
            onChange = { setRejectInput(input, it) },
        )
        // Confirm passes the trimmed input to onConfirm; it does not close the sheet itself, which
        // is left to the caller.
        ActionButton(
            text = "\u786e\u8ba4\u62d2\u7edd",
            kind = ActionKind.Danger,
            onClick = { confirmReject(onConfirm, input) },
        )
        // The secondary button just dismisses, discarding the typed text along with the sheet.
        ActionButton(
            text = "\u518d\u60f3\u60f3",
            kind = ActionKind.Secondary,
            onClick = onDismiss,
        )
    }
}

/**
 * Reads the current reject reason from the sheet's state.
 */
private fun readRejectInput(state: MutableState<String>): String {
    return state.value
}

/**
 * Writes the sheet's reject reason, called on each text change.
 */
private fun setRejectInput(
    state: MutableState<String>,
    v: String,
) {
    state.value = v
}

/**
 * Trims the typed reason before confirming. For example, "  too risky \n" reaches onConfirm as
 * "too risky", and whitespace alone becomes an empty reason.
 */
private fun confirmReject(
    onConfirm: (String) -> Unit,
    state: MutableState<String>,
) {
    onConfirm(readRejectInput(state).trim())
}

// Card content of the agent detail screen: the agent's name, id line, status chip,
// pause toggle and a note.
@Composable
private fun ColumnScope.agentDetailCardContent(
    colors: RsColors,
    summary: AgentSummary,
    store: YuBanAgentStore,
) {
    // 身份区：名字 + id + 状态
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The name column takes the free width, so the status chip stays at the right edge.
        Column(Modifier.weight(1f)) {
            Text(summary.name, style = RsType.largeTitle, color = colors.text)
            Text(
                "id ${summary.id} · 版本 ${summary.version} · ${summary.owner}",
                style = RsType.caption,
                color = colors.textTertiary,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        StatusChip(agentStatusLabel(summary.status), statusColor(summary.status))
    }
    // 唯一允许在手机上改的开关：暂停开关。
    Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The pause toggle is the only action in this card. Its label follows isPaused, and the
        // remembered lambda is rebuilt when store or summary changes.
        Pill(if (summary.isPaused) "恢复该 Agent" else "暂停该 Agent", filled = false, onClick = remember(store, summary) { { store.togglePause(summary) } })
    }
    // The store's notice is shown inline here for as long as it is non-null.
    store.notice?.let { Text(it, style = RsType.caption, color = colors.accent, modifier = Modifier.padding(top = 8.dp)) }
    Text(
        "人设与模型档只能在 PC 上改；手机上只有暂停开关。",
        style = RsType.caption,
        color = colors.textTertiary,
        modifier = Modifier.padding(top = 8.dp),
    )
}

// Workspace section of the agent detail screen: root, quota and a read-only file list.
@Composable
@Suppress("LongParameterList")
private fun ColumnScope.agentDetailWorkspaceContent(
    detail: AgentDetail,
    colors: RsColors,
    ui: AgentDetailUi,
    summary: AgentSummary,
    context: Context,
    scope: CoroutineScope,
    store: YuBanAgentStore,
    state: YuBanWebState?,
) {
    // Workspace settings are read from the loaded detail.
    val ws = detail.workspace
    // A blank root falls back to agents/ plus the agent id. For example, id a7 with an empty root
    // shows agents/a7.
    Text(
        "根目录 ${ws.root.takeIf { it.isNotBlank() } ?: "agents/${summary.id}"}",
        style = RsType.caption,
        color = colors.textSecondary,
    )
    // The quota goes through formatBytesQuota, so a zero or negative quota reads as not set.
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
    // The three cases are checked in order: a forbidden workspace wins even if files were
    // returned, and an empty list shows the server's error text when present.
    when {
        // Precondition: ui must be AgentDetailUi.Ready, since the cast above throws for any other
        // state. This holds because the screen only calls this from its Ready branch.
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
            // Tapping a file builds an OpenAgentFileAction and invokes it in the screen scope.
            // Tapping a directory only shows a toast.
            ready.files.forEach { entry ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp)
                        .ybPressable(onClick = { if (!entry.isDir) scope.launch { OpenAgentFileAction(store, summary, entry, state)() } else toast(context, "目录暂不支持在手机上展开") }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Directories get a prefix before the name; names are cut to one line so the
                    // size column stays visible.
                    Text(
                        if (entry.isDir) "\uD83D\uDCC1 ${entry.name}" else entry.name,
                        modifier = Modifier.weight(1f),
                        style = RsType.subhead,
                        color = colors.text,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The right column shows the formatted size for files and a fixed label for
                    // directories.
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

/**
 * Titled card used for each detail section. The content lambda runs inside a Column, so it can
 * stack several Text calls.
 */
@Composable
private fun DetailBlock(title: String, content: @Composable ColumnScope.() -> Unit) {
    val colors = Rs.colors

    RsCard(padding = PaddingValues(16.dp)) {
        Text(title, style = RsType.section, color = colors.textSecondary)
        Spacer(Modifier.height(8.dp))
        Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
            content()
        }
    }
}

/**
 * Maps the three known tone keys to labels. Any other value is shown as is, and a blank one as a
 * placeholder. For example, "warm" gives 温和 and "bold" stays "bold".
 */
private fun toneLabel(tone: String): String =
    when (tone) {
        "thoughtful" -> "周全"
        "concise" -> "简洁"
        "warm" -> "温和"
        else -> tone.ifBlank { "未填写" }
    }

/**
 * Only the first line counts. For example, "timeout\nat x" gives "timeout", while a first line of
 * spaces falls back to the default title even if later lines hold text.
 */
private fun firstLine(text: String): String =
    text.lineSequence().firstOrNull()?.takeIf { it.isNotBlank() } ?: "读取失败"


// A quota of zero or less means no quota has been set.
private fun formatBytesQuota(bytes: Long): String {
    // Positive quotas are passed to formatFileSize.
    if (bytes <= 0L) return "未设置"
    return formatFileSize(bytes)
}

/**
 * Replaces the held approval request; passing null clears it.
 */
internal fun setApprovalRequest(state: MutableState<ApprovalRequest?>, request: ApprovalRequest?) {
    state.value = request
}

private fun setQuery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRejectReason(state: MutableState<String>, value: String) {
    state.value = value
}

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
    // The theme colors are read once and reused by every section below.
    val colors = Rs.colors
    // The Android context is needed only for the toast shown when a directory row is tapped.
    val context = LocalContext.current
    // The web state is passed through to file opening and may be null.
    val state = LocalYuBanWeb.current
    // Coroutines for file opens run in this scope, so they belong to the detail screen's
    // composition.
    val scope = rememberCoroutineScope()
    // The whole list below is driven by the store's current detail state.
    val detail = store.detail

    // 进入详情时，若当前详情不是这个 Agent 就拉一次。
    LaunchedEffect(agentId) {
        // Comparing against the loaded id avoids a second fetch when the screen is recomposed for
        // an agent already in the store.
        if (store.detailAgentId != agentId) store.openAgent(agentId)
    }
    // Leaving the detail (its back) closes it, so the next visit loads the agent afresh.
    DisposableEffect(store) { onDispose { store.closeAgent() } }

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
            // Back is a pressable text; its padding widens the touch target beyond the label.
            Text(
                text = "返回",
                modifier = Modifier
                    .ybPressable(onClick = onBack)
                    .padding(8.dp),
                color = colors.accent,
                style = RsType.subhead,
            )
            Spacer(Modifier.weight(1f))
            Text("煜办 1.0", color = colors.textTertiary, style = RsType.caption)
        }

        // Unlike the roster list, the bottom padding has no shell offset, only a fixed 40.dp.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each detail state maps to its own slots; only Ready builds the section cards.
            when (detail) {
                // While loading, the same skeleton cards as the roster are shown.
                AgentDetailUi.Loading -> items(SKELETON_RENDER_COUNT) { AgentCardSkeleton() }

                is AgentDetailUi.Forbidden -> item {
                    EmptyBlock(
                        title = "无权访问这个 Agent",
                        detail = detail.message,
                        action = "返回名单",
                        onAction = onBack,
                    )
                }

                is AgentDetailUi.Failed -> item {
                    // The title is the first line of the failure message, the detail is advice for
                    // the error kind, and the action always goes back.
                    EmptyBlock(
                        title = firstLine(detail.message),
                        detail = failureAdvice(detail.kind),
                        action = "返回名单",
                        onAction = onBack,
                    )
                }

                is AgentDetailUi.Ready -> {
                    // Identity card: name, id line, status and pause toggle from the loaded
                    // summary.
                    item {
                        RsCard(padding = PaddingValues(18.dp)) {
                            agentDetailCardContent(colors, detail.detail.summary, store)
                        }
                    }

                    // Persona block: role with a placeholder when blank, the tone label, then the
                    // instructions.
                    item {
                        val persona = detail.detail.summary.persona
                        DetailBlock(title = "人设") {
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
                            // The instructions are shown only when non-blank, cut at 14 lines.
                            if (detail.detail.instructions.isNotBlank()) {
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
                                    // The note depends on character count, not on whether the text
                                    // was actually cut. For example, 850 characters shows the note
                                    // with 850, and 500 characters shows none.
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

                    // Permission and model tier block.
                    item {
                        val summary = detail.detail.summary
                        DetailBlock(title = "权限档与模型档") {
                            // 权限：标签 + 说明。
                            Text(summary.permissionLabel, color = colors.text, style = RsType.subhead.copy(fontWeight = FontWeight.Medium))
                            Text(
                                agentPermissionHint(summary.permissions),
                                modifier = Modifier.padding(top = 3.dp),
                                color = colors.textSecondary,
                                style = RsType.caption,
                            )
                            Spacer(Modifier.height(10.dp))
                            // 模型档：在 tiers 里找绑定的档位，显示名称、通道与可用性。
                            val tierInfo = detail.tiers.firstOrNull { it.tier == summary.modelTier }
                            // The tier is matched by its tier value in detail.tiers. With no
                            // match, the summary's own tier label is shown instead of the label
                            // and summary pair.
                            Text(
                                if (tierInfo != null) "${tierInfo.label} · ${tierInfo.summary}" else summary.tierLabel,
                                color = colors.text,
                                style = RsType.subhead.copy(fontWeight = FontWeight.Medium),
                            )
                            // Availability is stated only for a matched tier; an unavailable tier
                            // uses the warning color.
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
                            // Passes the Ready state itself as ui, which satisfies the cast inside
                            // agentDetailWorkspaceContent.
                            agentDetailWorkspaceContent(detail.detail, colors, detail, summary = detail.detail.summary, context = context, scope = scope, store = store, state = state)
                        }
                    }

                    item {
                        DetailBlock(title = "任务") {
                            if (detail.tasks.isEmpty()) {
                                Text("这个 Agent 现在没有任务。", color = colors.textTertiary, style = RsType.subhead)
                            } else {
                                // At most the first 15 tasks are listed, each opening through
                                // onOpenTask.
                                detail.tasks.take(15).forEach { task ->
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(top = 8.dp)
                                            .ybPressable(onClick = { onOpenTask(task) }),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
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

                    // Audit block, read only.
                    item {
                        DetailBlock(title = "审计（只读）") {
                            // With no events, the audit error is shown if there is one, otherwise
                            // a placeholder.
                            if (detail.audit.isEmpty()) {
                                Text(
                                    detail.auditError ?: "还没有审计记录。",
                                    color = colors.textTertiary,
                                    style = RsType.subhead,
                                )
                            } else {
                                // At most 30 events are listed. Each event type borrows a task
                                // status only to pick its label color, and unknown types fall to
                                // the running color.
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
                                        // The fixed 56.dp width lines up the summaries of all
                                        // rows.
                                        Text(
                                            auditTypeLabel(event.type),
                                            modifier = Modifier.width(56.dp),
                                            color = statusColor(status),
                                            style = RsType.caption,
                                        )
                                        Column(modifier = Modifier.weight(1f)) {
                                            // Summaries are capped at four lines so one event
                                            // cannot take over the block.
                                            YuBanRich(
                                                text = event.summary,
                                                style = RsType.caption,
                                                color = colors.text,
                                                maxLines = 4,
                                                overflow = TextOverflow.Ellipsis,
                                            )
                                            // Null parts are dropped before joining. For example,
                                            // a time, an actor, no node and not backfilled gives
                                            // "time · actor" with no empty segment.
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
