/*
 * Chooses a card for the entry at one index of a mixed list shown in a lazy layout. MemoryItem
 * entries get a PendingCard with tap, reply and remove callbacks, and ThingRecord entries get a
 * ThingPendingCard with a tap callback. Both cards share the fixed width and the placement
 * animation of the LazyItemScope. Each tap callback is handed the matching MutableState.
 */
package app.garvimex.ui.today

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.garvimex.digest.MemoryItem
import app.garvimex.digest.MemoryRepository
import app.garvimex.things.ThingRecord
import app.garvimex.things.ThingRepository
import app.garvimex.ui.things.ThingPendingCard

// Renders one entry of the pending row: a memory item or a thing record, each as a fixed-width animated card.
internal class TodayScreenItemContent(
    private val items: List<Any>,
    private val cardWidth: Float,
    private val memory: MemoryRepository,
    private val things: ThingRepository,
    private val openedItemDelegate: MutableState<MemoryItem?>,
    private val openedThingRecordDelegate: MutableState<ThingRecord?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Entries of any other type draw nothing, and index must lie within items.
        when (val item = items[index]) {
            is MemoryItem -> PendingCard(
                item = item,
                modifier = with(scope) {
                    // animateItem is an extension that exists only inside LazyItemScope, which is
                    // why the modifier is built within with(scope).
                    Modifier
                        .width(cardWidth.dp)
                        .animateItem()
                },
                onTap = remember(item) {
                    OpenMemoryItem(item, openedItemDelegate)
                },
                onReply = remember(memory, item) {
                    AcceptMemoryItem(memory, item)
                },
                onRemove = remember(memory, item) {
                    IgnoreMemoryItem(memory, item)
                },
            )
            is ThingRecord -> ThingPendingCard(
                record       = item,
                repo         = things,
                modifier     = with(scope) { Modifier.width(cardWidth.dp).animateItem() },
                onTap        = remember(item) {
                    OpenThingRecord(item, openedThingRecordDelegate)
                },
            )
            else -> Unit
        }
    }
}
