/*
 * Returns a single snapshot of the skill cards for the given date.
 */
package app.garvimex

import app.garvimex.skills.LocalSkillRepository
import app.garvimex.skills.SkillCard

import java.time.LocalDate

import kotlinx.coroutines.flow.first

/**
 * first() waits for the flow's first emission and then stops collecting; it throws if the flow
 * completes empty.
 */
suspend fun skillCardsFor(repository: LocalSkillRepository, date: LocalDate): List<SkillCard> =
    repository.cards(date).first()
