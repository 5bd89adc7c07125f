/*
 * Updates the follow-bottom flag from each emitted list index.
 */
package app.garvimex.yuban

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class FollowBottomCollector(
    private val listState: LazyListState,
    private val followBottomState: MutableState<Boolean>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val last = listState.layoutInfo.totalItemsCount
        // With 10 items, index 8 or higher follows; zero items leave the flag unchanged.
        if (last > 0) followBottomState.value = value >= last - 2
    }
}
