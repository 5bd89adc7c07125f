/*
 * Draws one row of a lazy timeline list as a TimelineGroup, taking the row's title and entries
 * from items by index. Its callbacks write into the shared MutableState holders, so opening a
 * card, import or event updates state read elsewhere.
 */
package app.garvimex.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.garvimex.digest.MemoryEvent
import app.garvimex.digest.MemoryRepository
import app.garvimex.skills.SkillCard

// Content of one timeline item: a titled group of events.
class TimelineItemContent(
    private val items: List<Pair<String, List<TimelineEntry>>>,
    private val memory: MemoryRepository,
    private val deleteNow: (MemoryEvent) -> Unit,
    private val selection: TimelineSelection,
    private val order: List<Long>,
    private val openedCardDelegate: MutableState<SkillCard?>,
    private val openedImportDelegate: MutableState<Long?>,
    private val openedDelegate: MutableState<MemoryEvent?>,
) {
    /**
     * Must run inside a lazy item block, and index must lie within items.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // first is the group's title, and second is its entries.
        val (day, cards) = items[index].first to items[index].second
        // Unkeyed remember blocks keep their first callbacks while the item stays composed, but
        // ToggleStar and DeleteEventHandler are rebuilt when memory or deleteNow changes.
        TimelineGroup(
            day = day, cards = cards, modifier = scope.run { Modifier.animateItem() },
            openCard = remember { OpenSkillCard(openedCardDelegate) }, openImport = remember { OpenImport(openedImportDelegate) }, onStar = remember(memory) { ToggleStar(memory) }, onDelete = remember(deleteNow) { DeleteEventHandler(deleteNow) },
            selection = selection, selectOrder = order,
            openInDetail = remember { OpenedEventSetter(openedDelegate) }
        )
    }
}
