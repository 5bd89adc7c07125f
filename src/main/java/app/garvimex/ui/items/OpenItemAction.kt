/*
 * Captures one item and a shared state holder; each call overwrites the opened item, replacing any
 * earlier one.
 */
package app.garvimex.ui.items

import androidx.compose.runtime.MutableState

import app.garvimex.digest.MemoryItem

/** Öğeyi açık öğe olarak state'e yazar. */
class OpenItemAction(
  private val item: MemoryItem,
  private val openedState: MutableState<MemoryItem?>,
) : () -> Unit {
  override fun invoke() {
    openedState.value = item
  }
}
