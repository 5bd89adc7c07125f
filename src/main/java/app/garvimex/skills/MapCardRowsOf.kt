/*
 * Maps each card row to its card with suspending card(), keeping order.
 */
package app.garvimex.skills

internal suspend fun mapCardRowsOf(rows: List<SkillCardRow>): List<SkillCard> = rows.map { it.card() }
