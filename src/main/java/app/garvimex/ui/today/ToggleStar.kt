/*
 * Flips an event's starred flag by writing the opposite of its current value to the repository.
 */
package app.garvimex.ui.today

import app.garvimex.digest.MemoryEvent
import app.garvimex.digest.MemoryRepository

internal class ToggleStar(
    private val memory: MemoryRepository,
) : (MemoryEvent) -> Unit {
    override fun invoke(it: MemoryEvent) {
        memory.setStarred(it.id, !it.starred)
    }
}
