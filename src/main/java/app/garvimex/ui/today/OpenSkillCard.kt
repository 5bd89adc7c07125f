/*
 * Stores the given skill card as the opened card in the shared mutable state.
 */
package app.garvimex.ui.today

import androidx.compose.runtime.MutableState
import app.garvimex.skills.SkillCard

internal class OpenSkillCard(
    private val openedCard: MutableState<SkillCard?>,
) : (SkillCard) -> Unit {
    override fun invoke(it: SkillCard) {
        openedCard.value = it
    }
}
