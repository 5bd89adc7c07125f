/*
 * Converts an optional card row into a card, giving null for null.
 */
package app.garvimex.skills

internal suspend fun cardOf(row: SkillCardRow?): SkillCard? = row?.card()
