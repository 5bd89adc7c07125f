package app.garvimex.yuban

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Long-press handler for a mail row: starts batch-select with only this mail selected, or toggles
 * this mail's selection when batch-select is already on.
 */
internal fun MailScreenSelectClick(
    selected: SnapshotStateList<String>,
    mail: MailItem,
    selecting: MutableState<Boolean>,
    toggleSelected: (SnapshotStateList<String>, String) -> Unit,
): () -> Unit = {
    if (!selecting.value) {
        selecting.value = true
        // Drops any selection left from an earlier batch, so only this mail starts selected.
        selected.clear()
        selected.add(mail.id)
    } else {
        toggleSelected(selected, mail.id)
    }
}
