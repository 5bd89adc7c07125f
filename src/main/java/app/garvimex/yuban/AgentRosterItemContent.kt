/*
 * Renders roster list rows from an index into a fixed list. The approval renderer reads
 * per-request UI state from the store and resolves the agent name from the roster rows. It passes
 * remembered callbacks to AgentApprovalCard. The task renderer wraps a TaskRowContent inside a
 * TaskSwipeRow.
 */
package app.garvimex.yuban

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class AgentRosterItemContent(
    private val items: List<ApprovalRequest>,
    private val store: YuBanAgentStore,
    private val state: AgentRosterState,
    private val onOpenAgent: (String) -> Unit,
    private val highlight: MutableState<String?>,
    private val rejectTarget: MutableState<ApprovalRequest?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val req = items[index]
        // Requests with no entry in approvalUi render as Idle.
        val ui = store.approvalUi[req.id] ?: ApprovalUi.Idle
        val highlighted = highlight.value == req.id
        // Requires state to be Ready, or the cast throws; agentName stays null when no row has a
        // matching agent id.
        val agentName = (state as AgentRosterState.Ready).rows
            .firstOrNull { it.agent.id == req.agentId }?.agent?.name
        val onApprove = remember(store, req) { { store.startApprove(req) } }
        val onReject = remember(req) { { rejectTarget.value = req } }
        // A blank agentId yields null, so the card gets no open-agent callback.
        val onOpen = if (req.agentId.isNotBlank()) {
            remember(onOpenAgent, req) { { onOpenAgent(req.agentId) } }
        } else null
        AgentApprovalCard(
            request = req,
            ui = ui,
            highlight = highlighted,
            agentName = agentName,
            onApprove = onApprove,
            onReject = onReject,
            onOpenAgent = onOpen,
        )
    }

}

/** Task swipe rows of the roster. */
class AgentRosterTaskItemContent(
    private val items: List<TaskItem>,
    private val onOpenTask: (TaskItem) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Swipe reset callback that does nothing
        val reset = remember<() -> Unit> { {} }
        TaskSwipeRow(
            item.id,
            false,
            reset,
        ) {
            // A new TaskRowContent is built on each composition and invoked at once as the swipe
            // row's content.
            TaskRowContent(
                task = item,
                onOpenTask = onOpenTask,
            )()
        }
    }
}
