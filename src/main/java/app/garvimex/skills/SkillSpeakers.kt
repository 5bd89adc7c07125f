/*
 * Chooses which speakers a skill scope covers: MeOnly or All.
 */
package app.garvimex.skills

enum class SkillSpeakers { MeOnly, All }
