/*
 * Pairs a Skill with its prompt text as one immutable value.
 */
package app.garvimex.skills

data class SkillDraft(val skill: Skill, val prompt: String)
