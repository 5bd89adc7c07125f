package app.garvimex.ui.today

import android.content.Context
import app.garvimex.digest.MemoryEvent
import app.garvimex.digest.MemoryRepository
import kotlinx.coroutines.CoroutineScope

// Coroutine body that deletes the given event and reports the outcome to the user.
internal class RememberDeleteEventLambda(
    private val memory: MemoryRepository,
    private val e: MemoryEvent,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Deletion goes by the event's id alone; the receiving scope only hosts the call.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        deleteEventWithFeedback(memory, e.id, context)
    }
}
