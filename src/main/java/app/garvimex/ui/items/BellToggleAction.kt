package app.garvimex.ui.items

import app.garvimex.digest.MemoryItem

/** Çan eylemini bu öğe ve verilen değerle çağırır. */
class BellToggleAction(
  private val bell: (MemoryItem, Boolean) -> Unit,
  private val item: MemoryItem,
) : (Boolean) -> Unit {
  /**
   * The flag comes from the caller; the item stays fixed.
   */
  override fun invoke(enabled: Boolean) {
    bell(item, enabled)
  }
}
