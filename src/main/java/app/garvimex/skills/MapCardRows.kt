/*
 * Maps each card row to its card with suspending card(), keeping order.
 */
package app.garvimex.skills

internal suspend fun mapCardRows(rows: List<SkillCardRow>): List<SkillCard> {
    return rows.map { it.card() }
}
