/*
 * Schedules a skill run through the skill scheduler, passing the id and the rerun flag.
 */
package app.garvimex

import app.garvimex.skills.SkillScheduler

private class SkillScheduleCall(
    private val scheduler: SkillScheduler,
) {
    /**
     * A null skillId is forwarded unchanged.
     */
    operator fun invoke(skillId: Long?, rerun: Boolean) = with(scheduler) { schedule(skillId, rerun) }
}
