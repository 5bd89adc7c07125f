/*
 * Merges rows only into events that overlap the window: each event must start before to and end
 * after from, so merely touching an edge excludes it.
 */
package app.garvimex.envsound

import app.garvimex.data.MemoryEventEntity

internal class EventSoundsWindow(
    private val to: Long,
    private val from: Long,
) : suspend (List<MemoryEventEntity>, List<EnvSoundRow>) -> Map<Long, EventSounds> {
    override suspend fun invoke(
        events: List<MemoryEventEntity>,
        rows: List<EnvSoundRow>
    ): Map<Long, EventSounds> = mergeSounds(events.filter { it.startAt < to && it.endAt > from }, rows)
}
