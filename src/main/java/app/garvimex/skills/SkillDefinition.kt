/*
 * Holds a Skill with a sort order defaulting to 0 and optional source id and version.
 */
package app.garvimex.skills

data class SkillDefinition(
    val skill: Skill,
    val order: Int = 0,
    val sourceId: String? = null,
    val sourceVersion: Int? = null,
)
