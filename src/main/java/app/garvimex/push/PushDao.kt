package app.garvimex.push

import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.MemoryItemEntity
import app.garvimex.data.ReviewEntity
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.skills.SkillCardRow

/** Reads what push channels send: the raw snapshot that [PushSnapshot.select] narrows per subscription. */
internal abstract class PushDao {
    /**
     * Everything pushable in one read. Lines from [start] on are read only [withLines]; the origin
     * of every line is always read, so card evidence can be checked without the lines themselves.
     */
    open suspend fun snapshot(start: Long, withLines: Boolean): PushSnapshot = PushSnapshot(
        events = events(),
        items = items(),
        cards = cards(),
        reviews = reviews(),
        lines = if (withLines) lines(start) else emptyList(),
        lineOrigins = lineOrigins().associate { it.id to it.eventId },
    )

    abstract suspend fun lineOrigins(): List<PushLineOrigin>
    abstract suspend fun events(): List<MemoryEventEntity>
    abstract suspend fun items(): List<MemoryItemEntity>
    abstract suspend fun cards(): List<SkillCardRow>
    abstract suspend fun reviews(): List<ReviewEntity>
    abstract suspend fun lines(start: Long): List<TranscriptLineEntity>
}
