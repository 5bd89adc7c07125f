package app.garvimex.yuban

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class AgentRosterItemContent(
    private val items: List<TaskItem>,
    private val onOpenTask: (TaskItem) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws.
        val item = items[index]
        // Swipe reset callback that does nothing
        val reset = remember<() -> Unit> { {} }
        TaskSwipeRow(
            item.id,
            false,
            reset,
        ) {
            AgentRosterTaskSwipeContent(
                task = item,
                onOpenTask = onOpenTask,
            )
        }
    }
}
