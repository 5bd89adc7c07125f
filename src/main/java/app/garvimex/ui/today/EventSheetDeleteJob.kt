/*
 * Deletes a memory event by its id and calls onClose only if the delete helper returns true.
 */
package app.garvimex.ui.today

import android.content.Context
import app.garvimex.digest.MemoryEvent
import app.garvimex.digest.MemoryRepository

internal suspend fun eventSheetDeleteJob(
    repository: MemoryRepository,
    event: MemoryEvent,
    context: Context,
    onClose: () -> Unit,
) {
    if (deleteEventWithFeedback(repository, event.id, context)) onClose()
}
