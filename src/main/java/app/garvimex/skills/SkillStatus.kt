/*
 * Per-skill snapshot: running flag, last outcome, next run time, 30-day tokens.
 */
package app.garvimex.skills

data class SkillStatus(
  val skillId: String,
  val running: Boolean,
  val lastRunAt: Long?,
  val lastResult: String?,
  val lastFailed: Boolean,
  val nextRunAt: Long?,
  val tokens30d: Long,
)
