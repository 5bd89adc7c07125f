/*
 * Starts loading older chat history when an emitted index nears the top.
 */
package app.garvimex.yuban

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class LoadOlderCollector(
    private val chat: YuBanChatStore,
    private val hasMoreOlderState: State<Boolean>,
    private val listState: LazyListState,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Needs index 0 or 1, more history, and no load already running.
        if (value <= 1 && hasMoreOlderState.value && !chat.loadingOlder.value) {
            loadOlderKeepingPosition(chat, listState)
        }
    }
}
