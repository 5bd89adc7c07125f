/*
 * Suspends until the local skill repository has finished its reschedule call.
 */
package app.garvimex

import app.garvimex.skills.LocalSkillRepository

suspend fun rescheduleSkills(repository: LocalSkillRepository) { repository.reschedule() }
