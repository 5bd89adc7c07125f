/*
 * Binds a LazyListState and an index into a suspend action that jumps there without animation.
 */
package app.garvimex.ui.items

import androidx.compose.foundation.lazy.LazyListState

/** Listeyi verilen indeksteki öğeye kaydırır. */
class MemoryScrollToItem(private val listState: LazyListState, private val index: Int) {
  suspend operator fun invoke() = listState.scrollToItem(index)
}
