/*
 * Renders one mail row of a lazy list by index. It reads selection mode and selection membership
 * from shared Compose state and passes them, with remembered open and select callbacks, to
 * MailCard.
 */
package app.garvimex.yuban

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

class MailItemContent(
    private val items: List<MailItem>,
    private val selected: SnapshotStateList<String>,
    private val store: YuBanStore,
    private val selecting: MutableState<Boolean>,
    private val opened: MutableState<MailItem?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        val mail = items[index]
        val isSelecting = selecting.value
        // A membership test on a SnapshotStateList, so the row recomposes when ids are added or
        // removed; the scan is linear in the selection size.
        val isSelected = mail.id in selected
        val onOpen = remember(mail, store) { MailScreenOpenMailClick(mail, store, selecting, selected, opened, ::toggleTodoSelection) }
        val onSelect = remember(mail) { MailScreenSelectClick(selected, mail, selecting, ::toggleTodoSelection) }
        MailCard(
            m = mail,
            selecting = isSelecting,
            selected = isSelected,
            onOpen = onOpen,
            onSelect = onSelect,
        )
    }
}
