/*
 * Input settings for a skill, defaulting to one day, all speakers, lines included.
 */
package app.garvimex.skills

data class SkillScope(
  val range: SkillRange = SkillRange.Day,
  val speakers: SkillSpeakers = SkillSpeakers.All,
  val includeLines: Boolean = true,
)
