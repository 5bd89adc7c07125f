/*
 * Returns the ids of events whose merged sounds pass both filters, keeping the input event order;
 * a null tag or sound filter accepts anything.
 */
package app.garvimex.envsound

import app.garvimex.data.MemoryEventEntity

internal class TaggedEventIds(
    private val tag: EnvTag?,
    private val sound: SpecialSound?,
) : suspend (List<MemoryEventEntity>, List<EnvSoundRow>) -> List<Long> {
    override suspend fun invoke(
        events: List<MemoryEventEntity>,
        rows: List<EnvSoundRow>
    ): List<Long> {
        val sounds = mergeSounds(events, rows)
        return events
            .filter { e -> sounds[e.id]?.let { s ->
                (tag == null || tag in s.tags) && (sound == null || sound in s.sounds)
            } == true }
            .map { it.id }
    }
}
