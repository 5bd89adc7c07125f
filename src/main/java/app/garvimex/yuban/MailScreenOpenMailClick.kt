package app.garvimex.yuban

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Tap handler for a mail row: while batch-selecting it toggles the mail's selection, otherwise it
 * opens the mail (shown as read) and marks it read in the store.
 */
internal fun MailScreenOpenMailClick(
    mail: MailItem,
    store: YuBanStore,
    selecting: MutableState<Boolean>,
    selected: SnapshotStateList<String>,
    opened: MutableState<MailItem?>,
    toggleSelected: (SnapshotStateList<String>, String) -> Unit,
): () -> Unit = {
    if (selecting.value) toggleSelected(selected, mail.id) else {
        // The opened copy shows as read at once, without waiting for the store's list to change.
        opened.value = if (mail.unread) mail.copy(unread = false) else mail
        // Called even for mail that is already read.
        store.markMailRead(mail.id)
    }
}
