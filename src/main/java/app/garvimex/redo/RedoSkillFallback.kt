/*
 * Returns an empty list of skill cards whatever skills, event-id pairs or transcript lines are
 * passed in.
 */
package app.garvimex.redo

import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.skills.SkillCardRow

private suspend fun emptySkillCards(
    skills: List<SkillCardRow>,
    pairs: List<Pair<MemoryEventEntity, List<Long>>>,
    transcript: List<TranscriptLineEntity>,
): List<SkillCardRow> = emptyList()
