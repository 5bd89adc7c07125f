package app.garvimex.yuban

import androidx.compose.runtime.MutableState

/**
 * Delete action for a draft card: marks [draft] as the draft awaiting delete confirmation.
 */
internal fun MailScreenDeleteDraftClick(draft: DraftItem, deletingDraft: MutableState<DraftItem?>): () -> Unit = {
    deletingDraft.value = draft
}
