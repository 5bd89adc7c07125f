/*
 * Binds three per-item callbacks into a SwipeRow, so each list row gets its item id as key, a
 * label for accessibility, and left-swipe and delete handlers tied to that item.
 */
package app.garvimex.ui.items

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.garvimex.digest.MemoryItem
import app.garvimex.ui.today.SwipeRow

/** 把列表行包进 SwipeRow，提供左滑与删除回调。 */
internal class RowSwipe(
    val label: (MemoryItem) -> String,
    val left: (MemoryItem) -> Unit,
    val delete: (MemoryItem) -> Unit,
) {
    /**
     * Both handlers are remembered per RowSwipe instance and item, so recomposing with the same
     * pair reuses the same lambdas.
     */
    @Composable
    fun wrap(item: MemoryItem, content: @Composable () -> Unit) {
        val m = item
        SwipeRow(
            key = item.id,
            contentDescription = label(item),
            onLeft = remember(this, m) { { left(m) } },
            onDelete = remember(this, m) { { delete(m) } },
            content = content,
        )
    }
}
