/*
 * Stores its idea in the deletingIdea state when called; it deletes nothing itself.
 */
package app.garvimex.yuban

import androidx.compose.runtime.MutableState

internal class DeleteIdeaAction(
    private val idea: IdeaEntry,
    private val deletingIdea: MutableState<IdeaEntry?>,
) : () -> Unit {
    override fun invoke() {
        deletingIdea.value = idea
    }
}
