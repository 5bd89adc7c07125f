/*
 * Builds the row's callbacks from the item and passes them to ItemRow, keeping the callback
 * instances stable across recompositions.
 */
package app.garvimex.ui.items

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.garvimex.digest.MemoryItem

/** Bir satırdaki aksiyonları parametre olarak ItemRow'a iletir. */
@Composable
fun TodoItemRowContent(
  item: MemoryItem,
  toggle: (MemoryItem) -> Unit,
  bell: (MemoryItem, Boolean) -> Unit,
  openedState: MutableState<MemoryItem?>,
) {
  val toggleItem = remember(toggle, item) { ToggleItemAction(toggle, item) }
  val toggleBell = remember(bell, item) { BellToggleAction(bell, item) }
  // Keyed only on item, so a new openedState with the same item keeps the old holder.
  val openItem = remember(item) { OpenItemAction(item, openedState) }
  ItemRow(
    item,
    true,
    toggleItem,
    toggleBell,
    openItem,
  )
}
