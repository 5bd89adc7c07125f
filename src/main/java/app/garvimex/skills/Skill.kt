/*
 * Immutable skill definition: identity and display text, origin and version, trigger, scope, input
 * fields, a daily card limit, push flag and preset link; upstreamUpdated defaults to false.
 */
package app.garvimex.skills

data class Skill(
    val id: String,
    val name: String,
    val summary: String,
    val icon: String,
    val origin: SkillOrigin,
    val version: Int,
    val enabled: Boolean,
    val trigger: SkillTrigger,
    val scope: SkillScope,
    val fields: List<SkillField>,
    val maxCardsPerDay: Int,
    val push: Boolean,
    val presetId: String?,
    val promptCustomized: Boolean,
    val upstreamUpdated: Boolean = false,
)
