package app.garvimex.skills

import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.MemoryItemEntity
import app.garvimex.data.ReviewEntity
import app.garvimex.data.TranscriptLineEntity

import kotlinx.coroutines.flow.Flow

import org.json.JSONArray

/** Skill cards and runs, and the memory a skill reads as its input. SkillDao_Impl holds the SQL. */
abstract class SkillDao {
    /**
     * Saves [incoming] among the cards of its skill and day. A live card about the same entity
     * (by name or alias) is replaced by the incoming one, which keeps the other names as aliases.
     * A new entity is refused when [max] live cards already stand, and, unless [manual], when the
     * owner deleted a card about it that day.
     */
    open suspend fun mergeWithReason(incoming: SkillCardRow, max: Int, manual: Boolean): SkillMergeResult {
        val day = dayRows(incoming.skillId, incoming.date)
        val names = incoming.entities()
        val same = day.filter { it.entities().any(names::contains) }
        val live = same.filter { it.deletedAt == null }
        if (live.isEmpty()) {
            if (!manual && same.isNotEmpty()) return SkillMergeResult.Deleted
            val count = day.count { it.deletedAt == null }
            if (count >= max) return SkillMergeResult.Full(count)
            val row = incoming.copy(id = 0)
            return SkillMergeResult.Saved(row.copy(id = save(row)), isNew = true)
        }
        val aliases = (live.flatMap { it.entities() } + names - incoming.entity).distinct()
        removeMerged(live.map { it.id })
        val row = incoming.copy(id = 0, aliasesJson = JSONArray(aliases).toString())
        return SkillMergeResult.Saved(row.copy(id = save(row)), isNew = false)
    }

    abstract suspend fun save(row: SkillCardRow): Long
    abstract suspend fun run(row: SkillRunRow): Long
    abstract suspend fun latestCardDate(): Long?
    abstract fun cards(date: Long): Flow<List<SkillCardRow>>
    abstract fun cardsOf(id: String): Flow<List<SkillCardRow>>
    abstract fun card(id: Long): Flow<SkillCardRow?>
    abstract fun skillsWithCards(): Flow<List<String>>
    abstract suspend fun dayRows(id: String, date: Long): List<SkillCardRow>
    abstract fun runs(): Flow<List<SkillRunRow>>
    abstract suspend fun runsOf(id: String): List<SkillRunRow>
    abstract suspend fun events(start: Long, end: Long, since: Long, until: Long): List<MemoryEventEntity>
    abstract suspend fun newEventStarts(since: Long, until: Long): List<Long>
    abstract suspend fun starredEvents(start: Long, end: Long, until: Long): List<MemoryEventEntity>
    abstract suspend fun items(events: List<Long>): List<MemoryItemEntity>
    abstract suspend fun standaloneItems(start: Long, end: Long): List<MemoryItemEntity>
    abstract suspend fun lines(start: Long, end: Long): List<TranscriptLineEntity>
    abstract suspend fun eventLines(events: List<Long>): List<TranscriptLineEntity>
    abstract suspend fun reviews(start: String, end: String): List<ReviewEntity>
    abstract suspend fun delete(id: Long, at: Long)
    protected abstract suspend fun removeMerged(ids: List<Long>)
    abstract suspend fun trimRuns(before: Long)
}
