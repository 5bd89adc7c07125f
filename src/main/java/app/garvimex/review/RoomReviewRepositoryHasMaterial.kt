package app.garvimex.review

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each [ReviewState] emitted by [reviewState] to its [ReviewState.dailyAtMinutes].
 */
class RoomReviewRepositoryHasMaterial(private val reviewState: Flow<ReviewState>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Forwards every state, so repeated equal minute values are emitted again, not
        // deduplicated.
        reviewState.collect { state -> collector.emit(state.dailyAtMinutes) }
    }
}
