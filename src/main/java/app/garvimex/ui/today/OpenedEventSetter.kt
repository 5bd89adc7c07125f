package app.garvimex.ui.today

import androidx.compose.runtime.MutableState
import app.garvimex.digest.MemoryEvent

// Stores the event picked for the detail view in its state.
internal class OpenedEventSetter(private val openedDelegate: MutableState<MemoryEvent?>) : (MemoryEvent) -> Unit {
    /**
     * Replaces any event already open, so the last pick wins.
     */
    override fun invoke(it: MemoryEvent) {
        openedDelegate.value = it
    }
}
