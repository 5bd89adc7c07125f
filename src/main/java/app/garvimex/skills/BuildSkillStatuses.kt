/*
 * Maps each skill id to a status built from that skill's rows in runs: a running flag, last run
 * details, the next scheduled run and a recent token total.
 */
package app.garvimex.skills

import java.util.concurrent.TimeUnit

internal suspend fun buildSkillStatuses(
    repository: LocalSkillRepository,
    skills: List<Skill>,
    runs: List<SkillRunRow>,
    runningIds: Set<String>,
): Map<String, SkillStatus> = skills.associate { skill ->
    val skillRuns = runs.filter { it.skillId == skill.id }
    val last = skillRuns.lastOrNull()
    val lastAt = last?.at
    val lastResult = last?.result
    // With no runs, last time and result stay null and lastFailed is false.
    val lastFailed = last?.let { !it.ok } ?: false
    val nextRun = SkillSchedule.next(skill, skillRuns, repository.now())
    // Sums tokens over runs from the past 30 days.
    val tokens = skillRuns.filter { it.at >= repository.now() - TimeUnit.DAYS.toMillis(30) }.sumOf { it.tokens }

    skill.id to SkillStatus(
        skillId = skill.id,
        running = skill.id in runningIds,
        lastRunAt = lastAt,
        lastResult = lastResult,
        lastFailed = lastFailed,
        nextRunAt = nextRun,
        tokens30d = tokens,
    )
}
