package app.garvimex.ui.items

import app.garvimex.digest.MemoryItem

/** İşaretleme eylemini bu öğe için çağırır. */
class ToggleItemAction(
  private val toggle: (MemoryItem) -> Unit,
  private val item: MemoryItem,
) : () -> Unit {
  /**
   * Always toggles the item captured at construction, never a later one.
   */
  override fun invoke() {
    toggle(item)
  }
}
