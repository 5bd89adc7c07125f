/*
 * Renders one draft row of a lazy list by index. The delete callback is remembered per draft, so a
 * new one is built only when that row's draft changes.
 */
package app.garvimex.yuban

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class DraftItemContent(
    private val items: List<DraftItem>,
    private val deletingDraft: MutableState<DraftItem?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        val draft = items[index]
        val onDelete = remember(draft) { MailScreenDeleteDraftClick(draft, deletingDraft) }
        DraftCard(draft, onDelete)
    }
}
