/*
 * Skill start modes. Daily minutes count from midnight, and weekdays run 1=Monday to 7=Sunday,
 * with empty meaning every day.
 */
package app.garvimex.skills

sealed interface SkillTrigger {
  data object Manual : SkillTrigger
  data class Daily(val minutes: Int, val weekdays: Set<Int> = emptySet()) : SkillTrigger
  data class AfterDigest(val minGapMinutes: Int = 60) : SkillTrigger
}
