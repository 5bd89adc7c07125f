/*
 * Draws one to-do row as a segment of a shared card. The row's position in the shared order
 * decides its segment shape and whether a separator follows it. While the row is dragged, it is
 * shaped as a standalone segment, a shadow is animated in, and its separator is hidden. A long
 * press starts the drag. When the drag stops, the repository and the current order are passed to
 * ReorderMemoriesAction, so the order is read after ReorderTodoItems has applied the moves.
 */
package app.garvimex.ui.items

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp

import app.garvimex.digest.MemoryItem
import app.garvimex.digest.MemoryRepository
import app.garvimex.ui.theme.RsColors

import sh.calvin.reorderable.ReorderableCollectionItemScope

/**
 * Content of one reorderable to-do row: a card segment that lifts while dragged,
 * holding a swipeable row and a hairline separator below all but the last row.
 */
internal class TodoItemContent(
    private val item: MemoryItem,
    private val colors: RsColors,
    private val haptic: HapticFeedback,
    private val memory: MemoryRepository,
    private val orderDelegate: MutableState<List<MemoryItem>>,
    private val swipe: RowSwipe,
    private val toggle: (MemoryItem) -> Unit,
    private val bell: (MemoryItem, Boolean) -> Unit,
    private val openedDelegate: MutableState<MemoryItem?>
) {
    @Composable
    operator fun invoke(scope: ReorderableCollectionItemScope, dragging: Boolean) {
        // indexOf matches the item by equality. If the item is not in the order, it returns -1,
        // and the row is then not treated as first.
        val index = orderDelegate.value.indexOf(item)
        // The elevation animates between 0 and 12 dp, so the shadow grows and fades instead of
        // jumping.
        val elevation by animateDpAsState(if (dragging) 12.dp else 0.dp, label = "lift")
        // While dragging, both flags are true, so the row gets a whole-segment shape. Otherwise
        // only index 0 counts as first and lastIndex as last. For example, in a three-row list,
        // index 1 is neither.
        val shape = segmentShape(
            first = index == 0 || dragging,
            last = index == orderDelegate.value.lastIndex || dragging
        )
        // Long-press on the row starts the reorder drag.
        Column(
            with(scope) {
                // The shadow is applied before the clip, so the clip does not cut the shadow off.
                Modifier
                    .shadow(elevation, shape, ambientColor = colors.shadow, spotColor = colors.shadow)
                    .clip(shape)
                    .background(colors.card)
                    .longPressDraggableHandle(
                        onDragStarted = { haptic.performHapticFeedback(HapticFeedbackType.VirtualKey) },
                        onDragStopped = { ReorderMemoriesAction(memory, orderDelegate)() }
                    )
            }
        ) {
            // The row body goes to swipe.wrap as a lambda, so the wrapper controls where it is
            // placed.
            swipe.wrap(item) { TodoItemRowContent(item, toggle, bell, openedDelegate) }
            // The last row gets no separator. A dragged row gets none either, so no line moves
            // with the lifted card.
            if (index != orderDelegate.value.lastIndex && !dragging) {
                Box(
                    Modifier
                        .padding(start = 52.dp)
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(colors.separator)
                )
            }
        }
    }
}
