/*
 * Shows the message at index i: user messages as a plain bubble, others as an answer card bound to
 * the repository's confirm, cancel and retry actions.
 */
package app.garvimex.ui.ask

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import app.garvimex.ask.AskMessage
import app.garvimex.ask.AskRepository
import app.garvimex.ask.AskRole

@Composable
private fun AskItemContent(items: List<AskMessage>, repo: AskRepository, messages: State<List<AskMessage>>, scope: LazyItemScope, i: Int) {
    val m = items[i]
    if (m.role == AskRole.User) {
        UserBubble(m.text)
    } else {
        // Remembered per repo and message, so the lambdas stay the same across recompositions
        // until either changes.
        val confirm = remember(repo, m) { { repo.confirmAction(m.id) } }
        val cancel = remember(repo, m) { { repo.cancelAction(m.id) } }
        // A failed answer can be retried by asking the latest user question again.
        val retry: (() -> Unit)? = if (m.error != null) {
            // Retry repeats the newest user message in the shared messages state; if there is
            // none, retry stays null.
            messages.value.lastOrNull { it.role == AskRole.User }?.text?.let { q ->
                remember(repo, q) { { repo.ask(q) } }
            }
        } else null
        AnswerCard(m, confirm, cancel, retry)
    }
}
