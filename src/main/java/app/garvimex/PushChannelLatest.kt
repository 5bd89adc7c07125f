package app.garvimex

import app.garvimex.review.DailyReview
import app.garvimex.review.RoomReviewRepository
import kotlinx.coroutines.flow.first
import kotlin.jvm.internal.Ref

/**
 * Returns only the first review from the first emission of recent(), or null when that list is
 * empty.
 */
private class PushChannelLatest(
    private val reviews: Ref.ObjectRef<RoomReviewRepository>,
) {
    // The captured repository is a lateinit that may not be set yet.
    suspend operator fun invoke(): DailyReview? =
        (reviews.element
            ?: throw UninitializedPropertyAccessException("lateinit property reviews has not been initialized"))
            .recent().first().firstOrNull()
}
