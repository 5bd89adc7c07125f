/*
 * Saves the current list order to the repository as ids.
 */
package app.garvimex.ui.items

import androidx.compose.runtime.MutableState

import app.garvimex.digest.MemoryItem
import app.garvimex.digest.MemoryRepository

/** Depoyu güncel sıradaki öğelerin kimliklerine göre yeniden sıralar. */
class ReorderMemoriesAction(
  private val repository: MemoryRepository,
  private val orderState: MutableState<List<MemoryItem>>,
) : () -> Unit {
  override fun invoke() {
    // Reads orderState at call time, so the latest order is sent.
    repository.reorder(orderState.value.map { it.id })
  }
}
