/*
 * Suspend function value that runs loadOlderKeepingPosition with its stored chat store and list
 * state.
 */
package app.garvimex.yuban

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class LoadOlderKeepingPositionAction(
    private val chat: YuBanChatStore,
    private val listState: LazyListState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loadOlderKeepingPosition(chat, listState)
    }
}
